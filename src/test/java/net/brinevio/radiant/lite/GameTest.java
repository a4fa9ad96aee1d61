package net.brinevio.radiant.lite;

import host.Device;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the tests that run the game through MainActivity on a landscape phone. Each start of the
 * app is a process of its own (GameActivity.onDestroy ends it), so each test method runs under
 * Robolectric in a JVM of its own, where the process end is refused so that the test goes on. A
 * restart is two test methods, run in name order: the first keeps the app's files (keepFiles), the
 * second takes them back (restoreFiles) before it starts the app again.
 */
@RunWith(GameTest.OwnProcess.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class GameTest {
    /** Runs each test method in a new JVM under RobolectricTestRunner. */
    public static final class OwnProcess extends BlockJUnit4ClassRunner {
        public OwnProcess(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void runChild(FrameworkMethod method, RunNotifier notifier) {
            runLeaf(new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    List<String> command = new ArrayList<String>();
                    // The child runs on the same Java installation as this JVM.
                    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
                    // The child gets this JVM's own options, so agents and -D settings apply there
                    // too.
                    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
                    // One directory per test class, so the two methods of a restart meet in the
                    // same place; keepFiles and restoreFiles read it back from this property.
                    command.add("-Dgame.files=" + carried(getTestClass().getJavaClass()));
                    command.add("-cp");
                    command.add(System.getProperty("java.class.path"));
                    command.add(GameTest.class.getName());
                    command.add(getTestClass().getName());
                    command.add(method.getName());
                    File log = File.createTempFile("game-test", ".log");
                    // Output and errors go to one file rather than pipes, so a child that writes a
                    // lot never blocks on a full pipe.
                    Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
                    boolean ended = child.waitFor(240, TimeUnit.SECONDS);
                    // A child still running after 240 seconds is killed and waited for, so
                    // exitValue below can be read.
                    if (!ended)
                        child.destroyForcibly().waitFor();
                    String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                    log.delete();
                    // exitValue is read only once the child has ended. The failure carries at most
                    // the last 12000 characters of the child's output.
                    if (!ended || child.exitValue() != 0)
                        throw new AssertionError((ended ? "" : "timed out\n") + output.substring(Math.max(0, output.length() - 12000)));
                }
            }, describeChild(method), notifier);
        }
    }

    /**
     * Written on the main thread, read by whichever thread asks to exit.
     */
    private static volatile boolean ending;

    /** The child JVM: runs one test method under Robolectric and ends with its result. */
    public static void main(String[] args) throws Exception {
        // An exit from the app would end the child before it reports, so it is refused until
        // ending is set; every other permission check is allowed, so only the exit is restricted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                if (!ending)
                    throw new SecurityException("the process end is refused in tests");
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        Class<?> testClass = Class.forName(args[0]);
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(testClass))
                .filterWith(Filter.matchMethodDescription(Description.createTestDescription(testClass, args[1]))));
        // Traces go to standard output, which the parent keeps in its log.
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.out.flush();
        // Runtime.halt also goes through checkExit, so the flag must be set before it.
        ending = true;
        // Exit 0 needs exactly one test run and passed: a method name the filter matches nothing
        // with runs no test and fails.
        Runtime.getRuntime().halt(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    protected Device device;

    protected Device start() {
        return device = Device.start();
    }

    @After
    public void endProcess() {
        // Null when the test never called start.
        if (device != null)
            device.destroy();
    }

    private static File carried(Class<?> testClass) {
        return new File(System.getProperty("java.io.tmpdir"), "radiant-restart-" + testClass.getName());
    }

    /** Keeps the app's files for the next test method of this class, which restarts the app. */
    protected void keepFiles() throws Exception {
        File from = RuntimeEnvironment.getApplication().getFilesDir(), to = new File(System.getProperty("game.files"));
        to.mkdirs();
        // Copies the top level of the files directory, replacing what an earlier run left there.
        for (File f : from.listFiles())
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Takes back the files the previous test method of this class kept. */
    protected void restoreFiles() throws Exception {
        File to = RuntimeEnvironment.getApplication().getFilesDir();
        to.mkdirs();
        // The directory must hold what the previous method kept; without it listFiles gives null.
        for (File f : new File(System.getProperty("game.files")).listFiles())
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
