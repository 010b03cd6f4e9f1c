package com.peltenor.example;

import com.fluentretail.rubix.rule.meta.EventInfo;
import com.fluentretail.rubix.rule.meta.ParamString;
import com.fluentretail.rubix.rule.meta.RuleInfo;
import com.fluentretail.rubix.v2.context.Context;
import com.fluentretail.rubix.v2.rule.Rule;
import com.peltenor.util.core.EventUtils;
import com.peltenor.util.core.SettingUtils;

import java.util.Collections;

/**
 * Reads one setting and forwards the inbound event under a new name, with the setting's value as
 * an attribute named after the setting.
 */
@RuleInfo(
        name = "ForwardWithSetting",
        description = "Forwards the event as {eventName} with the value of setting {settingName}",
        produces = @EventInfo(eventName = "{eventName}", entityType = "EVENT_TYPE", entitySubtype = "EVENT_SUBTYPE")
)
@ParamString(name = "settingName")
@ParamString(name = "eventName")
public class ForwardWithSettingRule implements Rule {

    @Override
    public void run(Context context) {
        SettingUtils.Setting setting = SettingUtils.getSetting(context, context.getProp("settingName"));
        EventUtils.forwardInlineEventWithAttributes(context, context.getProp("eventName"),
                Collections.singletonMap(setting.getName(), setting.getValue()));
    }
}
