/*
 * Runs every test method inside its own freshly started, windowless MicroEmulator. The statement
 * from methodInvoker starts the game MIDlet, calls stopRepaints so that only the test paints, then
 * reloads the test class through the MIDlet's class loader and invokes the method on a new
 * instance of that copy. HeadlessContext supplies the display, input, fonts and resource lookup
 * that the emulator asks for while it starts.
 */
package game;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs each test method on a fresh MicroEmulator, headless, with the record store in memory. The
 * emulator's MIDlet class loader loads the game and the test class together, so the test sees the
 * MIDlet's own classes, and the game's resource loading is rewritten to the class path as when
 * the game runs in the emulator.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner
{
    public EmulatorRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    /**
     * The test instance JUnit built is never used. Each run gets a new emulator, so game statics
     * and the in-memory record store start over for every test.
     */
    protected Statement methodInvoker(final FrameworkMethod method, Object test)
    {
        return new Statement()
        {
            public void evaluate() throws Throwable
            {
                Common common = new Common(new HeadlessContext());
                // Both paths are relative to the working directory, so the tests expect to run
                // from the project root after the game and the tests have been compiled into
                // target.
                String classes = new File("target/classes").getAbsolutePath();
                String testClasses = new File("target/test-classes").getAbsolutePath();
                // Records are kept in memory, both output folders go on the MIDlet's class path,
                // and game.GameMIDlet is the MIDlet that starts; the device entry points at the
                // emulator's bundled default device description.
                common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", classes,
                    "--appclasspath", testClasses, "game.GameMIDlet")), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                common.initMIDlet(true);
                ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                stopRepaints(loader);
                // Loading by name through the MIDlet's loader gives a second copy of the test
                // class, whose references to GameScreen, Stage and the rest reach the same statics
                // as the running game.
                Class<?> reloaded = loader.loadClass(getTestClass().getName());
                try
                {
                    // Only a public method with no parameters can be found this way, and the class
                    // needs a no-argument constructor.
                    reloaded.getMethod(method.getName()).invoke(reloaded.getDeclaredConstructor().newInstance());
                }
                catch (InvocationTargetException e)
                {
                    // The reflection wrapper is removed so that JUnit sees the test's own
                    // assertion error or exception.
                    throw e.getCause();
                }
            }
        };
    }

    /**
     * Ends the screen's own repaint thread and lets the emulator paint what it has queued, so
     * that from here on only the test paints, on its own thread.
     */
    private static void stopRepaints(ClassLoader loader) throws Exception
    {
        // The field is read through the MIDlet's loader because the runner's own game.GameScreen
        // is a different class from the one the game runs on.
        Canvas screen = (Canvas) loader.loadClass("game.GameScreen").getField("instance").get(null);
        Field repaintThread = screen.getClass().getDeclaredField("repaintThread");
        repaintThread.setAccessible(true);
        // The thread is read before the field is cleared because the join below still needs it.
        Thread thread = (Thread) repaintThread.get(screen);
        repaintThread.set(screen, null);
        thread.join();
        // Repaints the emulator had already queued are flushed here, so none of them lands after
        // the test starts painting frames itself.
        screen.serviceRepaints();
    }

    /**
     * Minimal windowless emulator context: a display component that draws nowhere, the J2SE input
     * method, device display and fonts, and no platform requests served.
     */
    static final class HeadlessContext implements EmulatorContext
    {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent()
        {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod()
        {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay()
        {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager()
        {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name)
        {
            // Resolved through HeadlessContext's class, so names with a leading slash come from
            // the class path root and other names from the game package.
            return getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url)
        {
            return false;
        }
    }
}
