/*
 * String identifiers shared by UI action code: one toolbar id, one contribution item id and three
 * group names.
 */
package com.garmedor.ui.actions;

public final class ActionUIConst
{
   /**
    * Private so other classes cannot create instances.
    */
   private ActionUIConst()
   {
   }

   public static final String MAIN_TOOLBAR = "com.garmedor.ui.actionSet";
   public static final String SEARCH_CONTRIBUTION_ITEM = "searchContributionItem";
   public static final String GROUP_FILE_CREATE_REPORT = "group.file.createReport";
   public static final String GROUP_NAVIGATE_EDIT = "group.navigate.edit";
   public static final String GROUP_ENCODING = "group.encoding";
}
