/*
 * Double dispatch: each setting's accept calls the overload for its own type, so visitors need no
 * casts.
 */
package com.jalvelio.settings;

public interface SettingVisitor
{

    public void visit(final BooleanSetting setting);

    public void visit(final IntegerSetting setting);

    public void visit(final LongSetting setting);

    public void visit(final StringSetting setting);

    public void visit(final EnumSetting setting);

}
