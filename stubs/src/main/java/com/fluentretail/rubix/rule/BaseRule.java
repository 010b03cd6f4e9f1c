// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.rule;

public interface BaseRule {
}
