/*
 * Supplies the default filter list for file dialogs as two parallel arrays of fourteen entries
 * each. One array holds extension patterns and the other holds display names, and both begin with
 * the all-files entry from Msg, followed by entries from UIMsg.
 */
package com.garmedor.ui;

import com.garmedor.Msg;

public final class FileFilterUtil
{
  private FileFilterUtil()
  {
  }

  public static String[] getDefaultFilterExtensions()
  {
    // Each call builds a new array, so changing it does not affect later calls. Entry i here pairs
    // with entry i of getDefaultFilterNames, so the two orders must stay aligned.
    String[] extensions = new String[] {
      Msg.Common_allFiles_extension, UIMsg.FileDlg_javaFiles_extension,
      UIMsg.FileDlg_vjavaFiles_extension, UIMsg.FileDlg_cppFiles_extension,
      UIMsg.FileDlg_cppSourceFiles_extension, UIMsg.FileDlg_cppIncludeFiles_extension,
      UIMsg.FileDlg_csharpSourceFiles_extension, UIMsg.FileDlg_webFiles_extension,
      UIMsg.FileDlg_macroFiles_extension, UIMsg.FileDlg_scriptFiles_extension,
      UIMsg.FileDlg_resourceFiles_extension, UIMsg.FileDlg_definitionFiles_extension,
      UIMsg.FileDlg_interfaceDefFiles_extension, UIMsg.FileDlg_textFiles_extension
    };
    return extensions;
  }

  public static String[] getDefaultFilterNames()
  {
    // Adding, removing or reordering an entry here needs the same change in
    // getDefaultFilterExtensions, or a label will describe the wrong pattern.
    String[] names = new String[] { Msg.Common_allFiles_name, UIMsg.FileDlg_javaFiles_name,
      UIMsg.FileDlg_vjavaFiles_name, UIMsg.FileDlg_cppFiles_name, UIMsg.FileDlg_cppSourceFiles_name,
      UIMsg.FileDlg_cppIncludeFiles_name, UIMsg.FileDlg_csharpSourceFiles_name,
      UIMsg.FileDlg_webFiles_name, UIMsg.FileDlg_macroFiles_name, UIMsg.FileDlg_scriptFiles_name,
      UIMsg.FileDlg_resourceFiles_name, UIMsg.FileDlg_definitionFiles_name,
      UIMsg.FileDlg_interfaceDefFiles_name, UIMsg.FileDlg_textFiles_name
    };
    return names;
  }
}
