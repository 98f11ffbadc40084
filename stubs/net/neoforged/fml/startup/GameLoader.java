// Stand-in for the host's game-layer class loader (in NeoForge one loader holds every mod's classes, mmdlib's included).
// Started as the system class loader (-Djava.system.class.loader=net.neoforged.fml.startup.GameLoader), it loads the class
// path itself, its parent the platform loader, so mmdlib and the stand-ins are its classes; the launcher adds each mod's
// class roots to it.
package net.neoforged.fml.startup;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class GameLoader extends URLClassLoader implements Consumer<URL> {
    static {
        registerAsParallelCapable();
    }

    public GameLoader(ClassLoader parent) throws MalformedURLException {
        super("game", classPath(), parent.getParent());
    }

    private static URL[] classPath() throws MalformedURLException {
        var urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        return urls.toArray(URL[]::new);
    }

    /** Adds a mod's class root (a folder or a jar). */
    @Override
    public void accept(URL root) {
        addURL(root);
    }
}
