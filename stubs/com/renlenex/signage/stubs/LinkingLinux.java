/*
 * PART OF THE ANDROID HOST STAND-IN. Robolectric's libcore runs no native code, so Os.link there
 * returns without making the link and the mirror's hard links come out as missing files. This
 * shadow makes link a real hard link on this machine, as the device's kernel does; the rest of
 * Robolectric's own Linux shadow stays. Named in robolectric.properties.
 */
package com.renlenex.signage.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinkingLinux extends ShadowLinux {
    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("link", OsConstants.ENOENT);
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("link", OsConstants.EPERM);
        }
    }
}
