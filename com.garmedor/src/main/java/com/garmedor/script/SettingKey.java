/*
 * Names the setting keys as enum constants in two prefix groups, each sorted alphabetically;
 * reordering or inserting constants changes their ordinal values.
 */
package com.garmedor.script;

public enum SettingKey
{
    C_FOLLOW_SYMLINKS,
    C_IGNORE_CHAR_CASE,
    C_IGNORE_LINE_ENDINGS,
    C_IGNORE_WHITESPACE,
    C_LAUNCH_MRU,
    C_OPEN_REPORT_IN_BROWSER,
    
    D_COMP_BBB_THRESHOLD,
    D_COMP_BBB_THRESHOLD_ON,
    D_COMP_BY_CONTENT,
    D_COMP_DATE_THRESHOLD,
    D_COMP_DATE_THRESHOLD_ON,
    D_COMP_IGNORE_DAYLIGHT_DIFFS,
    D_COMP_IGNORE_TIMEZONE_DIFFS,
    D_COMP_METHOD,
    D_LIST_FOLDERS_FIRST,
}
