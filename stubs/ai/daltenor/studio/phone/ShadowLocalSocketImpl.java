/*
 * Backs android.net.LocalSocketImpl with Unix-domain channels under DIR: bind serves a file named
 * after the socket, accept and connect fill the channel that both streams use, and close removes a
 * served file.
 */
package ai.daltenor.studio.phone;

import android.net.Credentials;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import jdk.net.ExtendedSocketOptions;
import jdk.net.UnixDomainPrincipal;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Android's local sockets (Robolectric has none): each socket name is a Unix-domain
 * socket file in {@link #DIR}, so a client in another process (python, socat) can connect.
 * Any user may connect, and the peer's uid is the real one, read with SO_PEERCRED.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /** Where the socket files are: one file per socket name. */
    public static final Path DIR = Paths.get(System.getProperty("phone.sockets", "/tmp/daltenor-phone"));

    private SocketChannel channel;
    private ServerSocketChannel server;
    private LocalSocketAddress address;

    private static UnixDomainSocketAddress path(LocalSocketAddress address) throws IOException {
        Files.createDirectories(DIR);
        return UnixDomainSocketAddress.of(DIR.resolve(address.getName()));
    }

    /**
     * The type is ignored, unlike Android, which creates a socket of that type here.
     */
    @Implementation
    protected void create(int type) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        UnixDomainSocketAddress file = path(endpoint);
        // A name that a live process serves is taken; a file left by one that is gone is not.
        boolean served;
        try (SocketChannel probe = SocketChannel.open(file)) {
            served = true;
        } catch (IOException e) {
            served = false;
        }
        if (served) {
            throw new IOException("Address already in use");
        }
        Files.deleteIfExists(file.getPath());
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(file);
        // Android's local sockets have no file permissions: any user may connect.
        Files.setPosixFilePermissions(file.getPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        address = endpoint;
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ShadowLocalSocketImpl other = Shadow.extract(accepted);
        other.channel = server.accept();
        other.address = address;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            opened.connect(path(endpoint));
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        channel = opened;
        address = endpoint;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel in = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                return in.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel out = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    out.write(buffer);
                }
            }
        };
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }

    /**
     * Always 0 here, whereas Android reports the bytes ready to read.
     */
    @Implementation
    protected int available() {
        return 0;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
            Files.deleteIfExists(path(address).getPath());
        }
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        // A new descriptor tied to no socket, unlike Android, which returns the socket's own.
        return new FileDescriptor();
    }

    @Implementation
    protected LocalSocketAddress getSockAddress() {
        return address;
    }

    /** The peer's uid from its user name, as /etc/passwd maps it; pid and gid are not known. */
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        UnixDomainPrincipal peer = connected().getOption(ExtendedSocketOptions.SO_PEERCRED);
        String user = peer.user().getName();
        List<String> passwd = Files.readAllLines(Paths.get("/etc/passwd"));
        for (String line : passwd) {
            String[] fields = line.split(":");
            if (fields.length > 2 && fields[0].equals(user)) {
                return new Credentials(0, Integer.parseInt(fields[2]), 0);
            }
        }
        // A uid with no user name is named by its number.
        if (user.matches("\\d+")) {
            return new Credentials(0, Integer.parseInt(user), 0);
        }
        throw new IOException("unknown peer user " + user);
    }

    @Implementation
    protected Object getOption(int optID) {
        // Every option reads as 0 and setOption drops its value, unlike Android, which reads and
        // sets real socket options.
        return 0;
    }

    @Implementation
    protected void setOption(int optID, Object value) {
    }
}
