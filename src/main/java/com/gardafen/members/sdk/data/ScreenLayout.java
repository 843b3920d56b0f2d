package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's layout ("layout-id") for screens at least minWidth wide, split into named sections.
 */
@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
    @Column(name = "screen")
    public Screen screen;

    @Column(name = "layoutId")
    public String layoutId;

    @Column(name = "minWidth")
    public int minWidth;

    /**
     * Not a column; the sections are rows whose "screenLayout" column points here.
     */
    public List<Section> sections = new ArrayList<>();

    public ScreenLayout() {
        super();
    }

    public List<Section> dbSections() {
        return getMany(Section.class, "screenLayout");
    }

    public ScreenLayout deepCopy(Screen newScreen) {
        ScreenLayout copy = new ScreenLayout();
        copy.screen = newScreen;
        copy.layoutId = layoutId;
        copy.minWidth = minWidth;
        for (Section section : sections) {
            Section sectionCopy = new Section();
            sectionCopy.screenLayout = copy;
            sectionCopy.name = section.name;
            sectionCopy.fields = new ArrayList<>(section.fields);
            copy.sections.add(sectionCopy);
        }
        return copy;
    }
}
