package com.dordedor.gitapp.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SSHUtils {
    private static final Logger log = LoggerFactory.getLogger(SSHUtils.class);

    /**
     * Creates a {@link TransportConfigCallback} which configures the connection with the provided ssh key and passphrase.
     * It also disables StrictHostKeyChecking.
     *
     * @param sshKey     ssh key used as credentials, may be a path to a ssh key file
     * @param passphrase passphrase of ssh key pair, null or empty if key is without passphrase
     * @param temp       true if sshKey holds the key itself, which is written to a temporary file, deleted once read
     * @return transport config callback
     */
    public static TransportConfigCallback createTransportConfigCallback(final String sshKey, final String passphrase, final boolean temp) {
        final boolean phraseExists = !StringUtils.isEmpty(passphrase);
        return new TransportConfigCallback() {
            private final SshSessionFactory sshSessionFactory = new JschConfigSessionFactory() {
                @Override
                protected void configure(OpenSshConfig.Host hc, Session session) {
                    session.setConfig("StrictHostKeyChecking", "no");
                }

                @Override
                protected JSch getJSch(final OpenSshConfig.Host hc, FS fs) throws JSchException {
                    return createDefaultJSch(fs);
                }

                @Override
                protected JSch createDefaultJSch(FS fs) throws JSchException {
                    JSch jSch = super.createDefaultJSch(fs);
                    String sshPath = StringUtils.EMPTY;
                    try {
                        if (temp) {
                            File sshFile = File.createTempFile("ssh_key", ".txt");
                            try (PrintWriter out = new PrintWriter(sshFile)) {
                                out.println(sshKey);
                            }
                            sshPath = sshFile.toPath().toString();
                        } else {
                            sshPath = sshKey;
                        }
                        if (phraseExists) {
                            jSch.addIdentity(sshPath, passphrase);
                        } else {
                            jSch.addIdentity(sshPath);
                        }
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    } finally {
                        // JSch has read the key by now; the temporary copy is not kept
                        if (temp && !sshPath.isEmpty()) {
                            new File(sshPath).delete();
                        }
                    }
                    return jSch;
                }
            };

            @Override
            public void configure(Transport transport) {
                SshTransport sshTransport = (SshTransport) transport;
                sshTransport.setSshSessionFactory(sshSessionFactory);
            }
        };
    }
}
