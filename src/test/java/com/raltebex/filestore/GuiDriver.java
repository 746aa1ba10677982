package com.raltebex.filestore;

import static org.junit.Assert.fail;

import com.raltebex.filestore.client.FSLogHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Drives Swing from a JUnit thread: state is read and changed on the event thread, clicks are
 * posted to it (a click may open a modal dialog, which blocks until closed), and every wait is
 * bounded.
 */
public class GuiDriver {

    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> v = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { v.set(c.call()); } catch (Exception x) { e.set(x); }
        });
        if (e.get() != null) throw e.get();
        return v.get();
    }

    /** Polls the condition on the event thread for up to 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        waitFor(what, 30000, condition);
    }

    /** Polls the condition on the event thread for up to millis ms. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!edt(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The showing dialog or frame with this title. */
    public static Window window(String title) throws Exception {
        return window("window " + title, 30000, x -> title.equals(x instanceof Dialog ? ((Dialog) x).getTitle()
            : x instanceof Frame ? ((Frame) x).getTitle() : null));
    }

    /** The first showing window that passes the test, waited for up to millis ms. */
    public static Window window(String what, long millis, Predicate<Window> test) throws Exception {
        AtomicReference<Window> w = new AtomicReference<>();
        waitFor(what, millis, () -> {
            for (Window x : Window.getWindows()) {
                if (x.isShowing() && test.test(x)) { w.set(x); return true; }
            }
            return false;
        });
        return w.get();
    }

    /** The first component of the type under c (menus included) that passes the test. */
    public static <T> T find(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        if (c instanceof JMenu) return find(((JMenu) c).getPopupMenu(), type, test);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T> T find(Component c, Class<T> type) {
        return find(c, type, x -> true);
    }

    /** The button or menu item with this text under c. */
    public static AbstractButton button(Component c, String text) {
        return find(c, AbstractButton.class, x -> text.equals(x.getText()));
    }

    /** Posts a click on the button or menu item with this text under c. */
    public static void click(Component c, String text) throws Exception {
        AbstractButton b = edt(() -> button(c, text));
        if (b == null) fail("No button " + text);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Clicks the button and waits until the window it belongs to has closed. */
    public static void close(Window w, String button) throws Exception {
        click(w, button);
        waitFor(button + " closing " + w.getName(), () -> !w.isShowing());
    }

    /**
     * Disposes every window and detaches the log handlers the main windows added, and deletes the
     * configuration saved in the working directory.
     */
    public static void tidy() throws Exception {
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        Logger logger = Logger.getLogger("com.raltebex.filestore");
        for (Handler h : logger.getHandlers()) {
            if (h instanceof FSLogHandler && ((FSLogHandler) h).getLogFile() == null) logger.removeHandler(h);
        }
        new File("filestore.cfg").delete();
    }
}
