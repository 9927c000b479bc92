package beldavex.rebase.localcontrol;

import java.nio.file.Path;

/**
 * The controller process that LocalServerControllerClient launches with the runtime dir as its
 * argument. It runs the service until the process is told to end, then stops the servers it holds.
 */
public final class LocalServerControllerMain {
    private LocalServerControllerMain() {
    }

    public static void main(String[] args) throws Exception {
        Path runtimeDir = args.length > 0 ? Path.of(args[0]) : LocalServerControllerPaths.runtimeDir();
        LocalServerControllerService service = new LocalServerControllerService(runtimeDir);
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::close, "Controller-Shutdown"));
        System.out.println("Local server controller running in " + runtimeDir + " (pid " + ProcessHandle.current().pid() + ")");
        Thread.currentThread().join();
    }
}
