// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.workflow;

import com.fluentretail.rubix.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class Workflow {
    private String name;
    private List<Ruleset> rulesets = new ArrayList<>();

    /**
     * A ruleset runs for events of its name; an entity type or subtype it names must match too.
     */
    @Data
    public static class Ruleset {
        private String name;
        private String type;
        private String subtype;
        private List<RuleInstance> rules = new ArrayList<>();

        public boolean matches(Event event) {
            return Objects.equals(name, event.getName())
                    && (type == null || type.equals(event.getEntityType()))
                    && (subtype == null || subtype.equals(event.getEntitySubtype()));
        }
    }
}
