// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.v2.rule;

import com.fluentretail.rubix.rule.BaseRule;
import com.fluentretail.rubix.v2.context.Context;

public interface Rule extends BaseRule {
    void run(Context context);
}
