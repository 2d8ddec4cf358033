/*
 * Resolves values from config annotation DTOs: initFromAnnotated prefers the stored value, then
 * the default, then the caller's fallback; getValueHelper lets a profiled value override the
 * internal one; isProfiled checks for the PROFILED source.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;

class VolsnapUiModelUtils {
    static <T> T initFromAnnotated(
            ConfigAnnotationDto<T> annotated,
            T valueThatApplies
    ) {
        return annotated.getStoredValue()
                .orElse(
                    annotated.getDefaultValue()
                            .orElse(valueThatApplies)
                );
    }

    static <T> T getValueHelper(
            ConfigAnnotationDto<T> annotation,
            T internal
    ) {
        return annotation.getProfiledValue().orElse(internal);
    }

    static boolean isProfiled(ConfigAnnotationDto dto) {
        return dto.getSource() == ConfigAnnotationDto.Source.PROFILED;
    }
}
