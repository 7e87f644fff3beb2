package com.garmedor.image.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.script.Role;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The panner on its image canvas, as the content area places it, on a real display. */
class ImagePannerTest {

    /** The panner, 136x144 like the content area's, on a 600x400 image canvas of the shell. */
    static ImagePanner panner(Shell shell) {
        // The plug-in's theme defines the checkered background colors the canvases paint with.
        JFaceResources.getColorRegistry().put(ImageCanvasBase.KEY_CHECKERED_BG1, new RGB(255, 255, 255));
        JFaceResources.getColorRegistry().put(ImageCanvasBase.KEY_CHECKERED_BG2, new RGB(204, 204, 204));
        ImageCanvas canvas = new ImageCanvas(shell, Role.ONE, SWT.NONE, null);
        canvas.setBounds(0, 0, 600, 400);
        ImagePanner panner = new ImagePanner(canvas, Role.ONE, SWT.NONE, null);
        panner.setSize(136, 144);
        return panner;
    }

    /** Dragged into the corner the panner docks; dragged from it into the view it no longer does. */
    @Test
    void aPannerDraggedFromTheCornerIntoTheViewIsNoLongerDocked() {
        Shell shell = new Shell(Display.getDefault());
        try {
            ImagePanner panner = panner(shell);
            List<Boolean> docked = new ArrayList<>();
            panner.setImageFacade((IImageFacade) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IImageFacade.class }, (proxy, method, args) -> {
                        if (method.getName().equals("setDockPanner"))
                            docked.add((Boolean) args[0]);
                        return null;
                    }));
            panner.move(1000, 1000);
            panner.move(-200, -100);
            assertEquals(List.of(true, false), docked);
        } finally {
            shell.dispose();
        }
    }

    @Test
    void disposingAPannerDisposesItsWidget() {
        Shell shell = new Shell(Display.getDefault());
        try {
            ImagePanner panner = panner(shell);
            panner.dispose();
            assertTrue(panner.isDisposed());
        } finally {
            shell.dispose();
        }
    }
}
