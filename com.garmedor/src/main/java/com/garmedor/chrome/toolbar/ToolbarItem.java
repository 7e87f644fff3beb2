package com.garmedor.chrome.toolbar;

/** One slot in a strip toolbar row. */
public sealed interface ToolbarItem
        permits ToolbarButtonItem,
                ToolbarDropdownButtonItem,
                ToolbarSegmentedDropdownButtonItem,
                ToolbarDividerItem,
                ToolbarSpacerItem {
}
