package com.norvabex.ui.swtex;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows a preview of a file: the picture for an image file SWT can read, else the icon of the
 * program that opens its type with the file's name.
 */
public class PreviewView extends Composite {
  private final CLabel label;
  private Image image;

  public PreviewView(Composite parent) {
    super(parent, SWT.NONE);
    setLayout(new FillLayout());
    label = new CLabel(this, SWT.CENTER);
    addListener(SWT.Dispose, e -> disposeImage());
  }

  private void disposeImage() {
    if (image != null) {
      image.dispose();
      image = null;
    }
  }

  /** Shows file; throws NoSuchFileException when it doesn't exist. */
  public void setPreviewItem(File file) throws IOException {
    if (!file.exists())
      throw new NoSuchFileException(file.getPath());
    disposeImage();
    try {
      image = new Image(getDisplay(), new ImageData(file.getPath()));
      label.setText("");
    }
    catch (SWTException ex) {
      // Not an image SWT can read.
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      Program program = dot >= 0 ? Program.findProgram(name.substring(dot)) : null;
      ImageData icon = program != null ? program.getImageData() : null;
      image = icon != null ? new Image(getDisplay(), icon) : null;
      label.setText(name + "\n" + file.length() + " bytes");
    }
    label.setImage(image);
    layout(true);
  }
}
