/*
 * Serves the setting store over REST: whole maps of text values, single typed values, resets,
 * profile values and the defaults. The constructor indexes the injected Setting beans by key; find
 * turns an unknown key into UnknownSettingException (404), and parse turns text into the setting's
 * value type through a SettingVisitor, turning bad text into BadRequestException. Every write
 * holds the store's monitor while it changes values and commits, so writes from concurrent
 * requests do not interleave between change and commit.
 */
package com.jalvelio.service.web;

import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingVisitor;
import com.jalvelio.settings.StringSetting;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The machine's settings, by key. Values travel as text in maps and typed for a single setting;
 * a key no Setting bean declares is refused.
 */
@RestController
public class SettingsController {

    private final ConfigSettingStore settingStore;
    private final ObjectMapper objectMapper;
    private final Map<String, Setting> settings;

    @Autowired
    public SettingsController(ConfigSettingStore settingStore, ObjectMapper objectMapper, List<Setting> settings) {
        this.settingStore = settingStore;
        this.objectMapper = objectMapper;
        // When two Setting beans share a key, the merge function keeps the first in list order, so
        // a duplicate key does not fail the constructor.
        this.settings = settings.stream().collect(Collectors.toMap(Setting::getKey, Function.identity(),
                (first, second) -> first));
    }

    @GetMapping("settings")
    public Map<String, String> getSettings() {
        return settingStore.getValues();
    }

    /**
     * Applies every entry of the patch, or none when one is invalid; a null value resets.
     */
    @PutMapping("settings")
    public void putSettings(@RequestBody Map<String, String> values) {
        // Every key is looked up and every text parsed before the lock is taken, so an unknown key
        // or bad value throws before anything changes. For example, with b an IntegerSetting,
        // {"a":"1","b":"x"} fails on "x" and "a" is not written either.
        Map<Setting, Object> parsed = new LinkedHashMap<>();
        // A null text skips parsing and stores null, which the loop below reads as a reset; the
        // LinkedHashMap applies entries in the request's order.
        values.forEach((key, text) -> parsed.put(find(key), text == null ? null : parse(find(key), text)));
        synchronized (settingStore) {
            parsed.forEach((setting, value) -> {
                if (value == null) {
                    settingStore.reset(setting);
                }
                else {
                    settingStore.setValue(setting, value);
                }
            });
            // One commit for the whole patch, after all changes.
            settingStore.commit();
        }
    }

    /**
     * @return the stored value typed as the setting is, or no body when unset (the default applies)
     */
    @GetMapping("settings/{name}")
    public Object getSetting(@PathVariable("name") String name) {
        Object value = settingStore.getValue(find(name));
        // Enum values go out as their constant name, the same text parseValue accepts; other types
        // are returned as they are, and an unset value gives no body.
        return value instanceof Enum<?> ? ((Enum<?>) value).name() : value;
    }

    @PutMapping("settings/{name}")
    public void putSetting(@PathVariable("name") String name, @RequestBody String body) {
        Setting setting = find(name);
        // A body of "42" sent as a JSON string and a body of 42 both end as the text 42, which an
        // IntegerSetting parses to 42.
        Object value = parse(setting, unquote(body));
        synchronized (settingStore) {
            settingStore.setValue(setting, value);
            settingStore.commit();
        }
    }

    @DeleteMapping("settings/{name}")
    public void deleteSetting(@PathVariable("name") String name) {
        Setting setting = find(name);
        synchronized (settingStore) {
            settingStore.reset(setting);
            settingStore.commit();
        }
    }

    @GetMapping("settings/profile")
    public Map<String, String> getProfile() {
        return settingStore.getProfileValues();
    }

    @GetMapping("settings/default")
    public Map<String, String> getDefaults() {
        Map<String, String> defaults = new TreeMap<>();
        // Defaults come from the Setting beans, not the store; the TreeMap sorts by key and
        // ImmutableMap.copyOf keeps that order.
        settings.values().forEach(setting -> defaults.put(setting.getKey(), defaultText(setting)));
        return ImmutableMap.copyOf(defaults);
    }

    private Setting find(String key) {
        Setting setting = settings.get(key);
        if (setting == null) {
            throw new UnknownSettingException(key);
        }
        return setting;
    }

    /**
     * A JSON body (a quoted string) is decoded; plain text is taken as it is.
     */
    private String unquote(String body) {
        String text = body.trim();
        // Only a body starting with a quote is read as JSON; anything else, such as an unquoted
        // number, is used trimmed.
        if (text.startsWith("\"")) {
            try {
                return objectMapper.readValue(text, String.class);
            }
            catch (JsonProcessingException ex) {
                throw new BadRequestException("Malformed setting value " + text, ex);
            }
        }
        return text;
    }

    /**
     * Turns text into the value type the setting stores; wrong text is refused with 400.
     */
    private static Object parse(Setting setting, String text) {
        try {
            return parseValue(setting, text);
        } catch (IllegalArgumentException ex) {
            throw new BadRequestException("Invalid value for " + setting.getKey() + ": " + text, ex);
        }
    }

    /**
     * Wrong text throws IllegalArgumentException (NumberFormatException included).
     */
    private static Object parseValue(Setting setting, String text) {
        // The anonymous visitor cannot assign a local variable, so the result goes through a
        // one-element array; the visit for the setting's type fills it.
        Object[] value = new Object[1];
        setting.accept(new SettingVisitor() {
            @Override
            public void visit(BooleanSetting booleanSetting) {
                // Boolean.parseBoolean alone turns any other text into false, so the text is
                // checked first; case is ignored, so "TRUE" gives true.
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new IllegalArgumentException("Not a boolean for " + setting.getKey() + ": " + text);
                }
                value[0] = Boolean.parseBoolean(text);
            }

            @Override
            public void visit(IntegerSetting integerSetting) {
                // Text such as "1.5" or "3000000000" throws NumberFormatException, an
                // IllegalArgumentException, which parse turns into 400.
                value[0] = Integer.parseInt(text);
            }

            @Override
            public void visit(LongSetting longSetting) {
                value[0] = Long.parseLong(text);
            }

            @Override
            public void visit(StringSetting stringSetting) {
                value[0] = text;
            }

            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            public void visit(EnumSetting enumSetting) {
                // The enum class comes from the default's declaring class, which is right even for
                // constants with their own bodies; Enum.valueOf is case sensitive and throws
                // IllegalArgumentException for an unknown name.
                value[0] = Enum.valueOf(enumSetting.getDefault().getDeclaringClass(), text);
            }
        });
        return value[0];
    }

    private static String defaultText(Setting setting) {
        String[] text = new String[1];
        setting.accept(new SettingVisitor() {
            @Override
            public void visit(BooleanSetting booleanSetting) {
                text[0] = Boolean.toString(booleanSetting.getDefault());
            }

            @Override
            public void visit(IntegerSetting integerSetting) {
                text[0] = Integer.toString(integerSetting.getDefault());
            }

            @Override
            public void visit(LongSetting longSetting) {
                text[0] = Long.toString(longSetting.getDefault());
            }

            @Override
            public void visit(StringSetting stringSetting) {
                // String.valueOf turns a null default into the text "null".
                text[0] = String.valueOf(stringSetting.getDefault());
            }

            @Override
            public void visit(EnumSetting enumSetting) {
                text[0] = ((Enum<?>) enumSetting.getDefault()).name();
            }
        });
        return text[0];
    }

    /**
     * 404 through the error handler (which answers 500 for exceptions without a status annotation).
     */
    @ResponseStatus(HttpStatus.NOT_FOUND)
    static class UnknownSettingException extends RuntimeException {
        UnknownSettingException(String key) {
            super("Unknown setting " + key);
        }
    }
}
