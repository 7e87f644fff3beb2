/*
 * Builds an AppToolbarModel with left, center and right groups and checks that DwAppChrome turns
 * it into the expected ToolbarItem list on a real shell. It then checks that the first button
 * follows its Action for caption, enabled state and activation. A second test requires the model's
 * factories to refuse null arguments.
 */
package com.norvabex.dw.ui.chrome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garmedor.chrome.toolbar.AppToolbarCanvas;
import com.garmedor.chrome.toolbar.IDropdownPresenter;
import com.garmedor.chrome.toolbar.ToolbarButtonItem;
import com.garmedor.chrome.toolbar.ToolbarDividerItem;
import com.garmedor.chrome.toolbar.ToolbarDropdownButtonItem;
import com.garmedor.chrome.toolbar.ToolbarItem;
import com.garmedor.chrome.toolbar.ToolbarSegmentedDropdownButtonItem;
import com.garmedor.chrome.toolbar.ToolbarSpacerItem;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class DwAppChromeTest {
  @Test
  void modelBuildsTheItemsTheAdvisorAsksFor() {
    // A one-element array lets the anonymous Action count its runs, since it cannot assign to a
    // local int.
    int[] runs = new int[1];
    Action compare = new Action("Compare Files") {
      @Override
      public void run() {
        runs[0]++;
      }
    };
    Action swap = new Action("Swap") {
    };
    Action layout = new Action("Layout") {
    };
    // The presenter does nothing; the test only checks that it is passed through unchanged.
    IDropdownPresenter presenter = (anchor, bounds) -> {
    };
    AppToolbarModel model = AppToolbarModel.builder()
        .left(AppToolbarModel.action(compare), AppToolbarModel.gap(16))
        .center(AppToolbarModel.segmentedDropdown(swap, presenter), AppToolbarModel.divider())
        .right(AppToolbarModel.unifiedDropdown(layout, presenter))
        .build();

    Shell shell = new Shell(Display.getDefault());
    try {
      AppToolbarCanvas canvas = DwAppChrome.createToolbar(shell, model);
      List<ToolbarItem> items = DwAppChrome.toolbarItems(model, canvas,
          new LocalResourceManager(JFaceResources.getResources(), canvas));
      // Five declared entries give seven items because an elastic spacer is placed between left
      // and center and between center and right; the 16-pixel gap stays a fixed-width spacer.
      assertEquals(7, items.size());
      ToolbarButtonItem button = assertInstanceOf(ToolbarButtonItem.class, items.get(0));
      assertEquals(16, assertInstanceOf(ToolbarSpacerItem.class, items.get(1)).fixedWidthPx());
      assertEquals(true, assertInstanceOf(ToolbarSpacerItem.class, items.get(2)).elastic());
      assertSame(presenter, assertInstanceOf(ToolbarSegmentedDropdownButtonItem.class, items.get(3)).dropdownPresenter());
      assertInstanceOf(ToolbarDividerItem.class, items.get(4));
      assertEquals(true, assertInstanceOf(ToolbarSpacerItem.class, items.get(5)).elastic());
      assertInstanceOf(ToolbarDropdownButtonItem.class, items.get(6));

      // The button follows its action: caption, enabled state, and a click runs it.
      assertEquals("Compare\nFiles", button.caption().get());
      button.onActivate().run();
      assertEquals(1, runs[0]);
      compare.setEnabled(false);
      // enabled() is read when asked, so it reflects setEnabled called after the items were built.
      assertEquals(false, button.enabled().get());
      // Lays the canvas out at 600 pixels wide and its computed height; nothing is asserted after,
      // so this only has to run without throwing.
      canvas.setSize(600, canvas.computeSize(600, SWT.DEFAULT).y);
    }
    finally {
      shell.dispose();
    }
  }

  @Test
  void nullEntriesAreRefused() {
    assertThrows(IllegalArgumentException.class, () -> AppToolbarModel.action(null));
    // A segmented dropdown needs a presenter as well as an action.
    assertThrows(IllegalArgumentException.class, () -> AppToolbarModel.segmentedDropdown(new Action("x") {
    }, null));
  }
}
