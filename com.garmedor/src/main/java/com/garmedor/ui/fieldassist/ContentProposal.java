package com.garmedor.ui.fieldassist;

import org.eclipse.swt.graphics.Image;

/**
 * A content proposal with an image for the proposal list.
 */
public class ContentProposal extends org.eclipse.jface.fieldassist.ContentProposal {

  private final Image image;

  public ContentProposal(String content, String label, Image image) {
    super(content, label, null);
    this.image = image;
  }

  public Image getImage() {
    return image;
  }
}
