package com.brisavik.common.ui.simpleflowlayoutmanager;

/**
 * Where {@link FlowLayoutManager} places each row's items when they do not fill the row.
 */
public enum Alignment {
    /** Rows start at the left edge. */
    LEFT,
    /** Rows are centred, with the free space split between both sides. */
    CENTER
}
