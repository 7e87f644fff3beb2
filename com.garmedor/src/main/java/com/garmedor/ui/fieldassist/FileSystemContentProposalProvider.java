/*
 * Proposes completions for a typed local path. The text before the caret is split at its last
 * slash or platform separator into a folder and a name prefix, and the folder's sorted entries
 * that match the prefix become proposals carrying the full path and a folder or file image, at
 * most MAX_PROPOSALS of them.
 */
package com.garmedor.ui.fieldassist;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.ui.FileSystemUriChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes the files and folders of the local file system that complete the path typed so far:
 * the entries of the typed path's folder whose names start with its last segment.
 */
public class FileSystemContentProposalProvider implements IContentProposalProvider {

  private static final int MAX_PROPOSALS = 200;

  private final FileSystemUriChooser chooser;

  public FileSystemContentProposalProvider(FileSystemUriChooser chooser) {
    this.chooser = chooser;
  }

  @Override
  public IContentProposal[] getProposals(String contents, int position) {
    // Clamps the caret into 0..length, so an out-of-range position cannot throw.
    String typed = contents.substring(0, Math.max(0, Math.min(position, contents.length())));
    int sep = Math.max(typed.lastIndexOf('/'), typed.lastIndexOf(File.separatorChar));
    if (sep < 0 || typed.contains("://")) {
      return new IContentProposal[0];
    }
    // For example, "/tmp/fo" gives folder "/tmp/" and prefix "fo".
    String folder = typed.substring(0, sep + 1);
    String prefix = typed.substring(sep + 1);
    File[] children = new File(folder).listFiles();
    // listFiles returns null when the folder does not exist or is not a directory.
    if (children == null) {
      return new IContentProposal[0];
    }
    Arrays.sort(children);
    // A '/' separator means case-sensitive names; otherwise matching ignores case.
    boolean caseSensitive = File.separatorChar == '/';
    List<IContentProposal> proposals = new ArrayList<>();
    for (File child : children) {
      String name = child.getName();
      boolean matches = caseSensitive ? name.startsWith(prefix)
          : name.toLowerCase().startsWith(prefix.toLowerCase());
      if (!matches || (child.isHidden() && !prefix.startsWith("."))) {
        continue;
      }
      boolean dir = child.isDirectory();
      // A folder's proposal ends with the separator, so accepting it lets the next request list
      // that folder.
      String content = folder + name + (dir ? File.separator : "");
      proposals.add(new ContentProposal(content, name,
          ImageCache.getImage(dir ? ImageConst.FOLDER() : ImageConst.PLAIN_TEXT())));
      if (proposals.size() >= MAX_PROPOSALS) {
        break;
      }
    }
    return proposals.toArray(new IContentProposal[0]);
  }
}
