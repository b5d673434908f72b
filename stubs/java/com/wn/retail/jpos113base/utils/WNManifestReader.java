// Stand-in for the manifest reader of the outside service base library: reads the device
// service version from the manifest of the jar that holds a class.
package com.wn.retail.jpos113base.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public final class WNManifestReader {

    private WNManifestReader() {
    }

    /**
     * @return the Implementation-Version "major.minor.build" of the manifest of the jar holding
     * the class as major*1000000 + minor*1000 + build (1.13.0 gives 1013000), or 0 if the class is
     * not in a jar or its manifest has no such version
     */
    public static int getDeviceServiceVersion(final Class<?> clazz) {
        final URL classUrl = clazz.getResource(clazz.getSimpleName() + ".class");
        if (classUrl == null || !"jar".equals(classUrl.getProtocol())) {
            return 0;
        }
        final String s = classUrl.toString();
        try {
            final InputStream in = new URL(s.substring(0, s.indexOf("!/") + 2) + "META-INF/MANIFEST.MF").openStream();
            try {
                final String version = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
                if (version == null) {
                    return 0;
                }
                final String[] parts = version.trim().split("\\.");
                int result = 0;
                for (int i = 0; i < 3; i++) {
                    result = result * 1000 + (i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0);
                }
                return result;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
