/*
 * Drives SegmentedControl through synthetic mouse clicks on a per-test shell and records every
 * selection event it fires. From these events the tests check single and momentary selection
 * modes, the data and detail of each event, and that a disabled segment stays silent. They also
 * check the toolbar height helpers against worked numbers.
 */
package com.norvabex.ui.controls.segmented;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SegmentedControlTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own shell and event list;
   * dispose() frees the shell afterwards.
   */
  private final Shell shell = new Shell(Display.getDefault());
  private final List<SelectionEvent> events = new ArrayList<>();

  @AfterEach
  void dispose() {
    shell.dispose();
  }

  private SegmentedControl control(SegmentSelectionMode mode) {
    SegmentedControl c = new SegmentedControl(shell, SegmentTheme.TOOLBAR, mode);
    c.setSegments(List.of(new Segment("folders", "Folders"), new Segment("files", "Files")));
    // Sizing the control to its preferred size gives the segments real bounds, which click needs
    // to hit a segment.
    c.setSize(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    c.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        events.add(e);
      }
    });
    return c;
  }

  /**
   * A click is a MouseDown followed by a MouseUp with button 1 at the centre of the segment's
   * bounds.
   */
  private static void click(SegmentedControl c, int index) {
    Rectangle b = c.getSegmentBounds(index);
    for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
      Event e = new Event();
      e.button = 1;
      e.x = b.x + b.width / 2;
      e.y = b.y + b.height / 2;
      c.notifyListeners(type, e);
    }
  }

  @Test
  void singleModeSelectsOneSegmentAndNotifies() {
    SegmentedControl c = control(SegmentSelectionMode.SINGLE);
    c.setSelected(0, true);
    click(c, 1);
    assertTrue(c.isSelected(1));
    assertFalse(c.isSelected(0));
    assertEquals(1, events.size());
    // The event data is the clicked Segment object itself, and detail SWT.CHECK marks a newly
    // selected segment.
    assertSame(c.getSegments().get(1), events.get(0).data);
    assertEquals(SWT.CHECK, events.get(0).detail);
    // A click on the selected segment deselects it, with detail 0.
    click(c, 1);
    assertFalse(c.isSelected(1));
    assertEquals(0, events.get(1).detail);
  }

  @Test
  void momentaryKeepsNoSelectionAndDisabledSegmentIgnoresClicks() {
    SegmentedControl c = control(SegmentSelectionMode.MOMENTARY);
    click(c, 0);
    // MOMENTARY mode fires an event but leaves no segment selected.
    assertFalse(c.isSelected(0));
    assertEquals(1, events.size());
    c.setEnabled(1, false);
    click(c, 1);
    // The count stays at 1 because the disabled segment fires no event.
    assertEquals(1, events.size());
  }

  @Test
  void rowHeightFitsTallestControlAndMinimumOutline() {
    // The expected values pair up: outline 22 with 1 on each side gives 24, the 30-high control
    // raises the row to 30, and chromeHeight takes 24 back to 22.
    assertEquals(24, ToolbarHeights.rowHeightForOutline(22, 1, new int[] { 18, 20 }));
    assertEquals(30, ToolbarHeights.rowHeightForOutline(22, 1, new int[] { 18, 30 }));
    assertEquals(22, ToolbarHeights.chromeHeight(24, 1));
  }
}
