/*
 * Wraps one native Windows SSPI security context that a server uses for NTLM or Kerberos
 * authentication. The constructor asks new0 for a context and keeps its handle, a ByteBuffer, in
 * peerRef. authenticate hands each client token to the native side, and the getters read the
 * resulting state through the same handle. release deletes the context and clears the handle.
 * After that, most methods fail their "must be initialized" check, while isAuthenticated returns
 * false and toString reports "not initialized". Instances are not meant for concurrent use.
 */
package com.e1c.chassis.auth.win.sspi.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.auth.win.sspi.IWinSspiAuthenticator;
import com.e1c.chassis.auth.win.sspi.WinAuthenticationServerException;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container (wrapper) around Windows SSPI, supporting NTLM and Kerberos authentications.<br>
 * WARNING:The implementation is NOT thread safe!
 *
 */
@NotThreadSafe
public class WindowsSspiNativeAuthenticator implements IWinSspiAuthenticator {

	private static final Logger LOGGER;
	
	// client tokens carry credential material and are not written to the log
	private static final boolean DUMP_TOKEN_VALUES = false;

	/**
	 * Kept on the Java side so getAuthScheme needs no native call and still answers after release.
	 */
	private final String authScheme;

	/**
	 * Native context handle: the constructor sets it and release clears it to null, and every
	 * method checks for null before using it.
	 */
	private final AtomicReference<ByteBuffer> peerRef = new AtomicReference<>();

	static {
		LOGGER = LoggerFactory.getLogger(WindowsSspiNativeAuthenticator.class.getName());
	}
	
	public static String getSystemSecurityPackagesDescr() {
		return getSystemSecurityPackagesDescr0();
	}

	/**
	 * Passes null as the service principal, so new0 gets no target name; the two-argument
	 * constructor requires a non-empty one.
	 */
	public WindowsSspiNativeAuthenticator(String authScheme) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(authScheme), "authScheme must not be null or empty");
		this.authScheme = authScheme;
		this.peerRef.set(new0(authScheme, null));
	}

	public WindowsSspiNativeAuthenticator(String authScheme, String servicePrincipal) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(authScheme), "authScheme must not be null or empty");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(servicePrincipal),
				"servicePrincipal must not be null or empty");
		this.authScheme = authScheme;
		this.peerRef.set(new0(authScheme, servicePrincipal));
	}

	/**
	 * Release native resources
	 */
	@Override
	public void release() {
		// getAndSet makes release idempotent: a second call sees null and skips delete0, so the
		// native context is never freed twice.
		ByteBuffer peer = this.peerRef.getAndSet(null);

		if (peer != null) {
			delete0(peer);
			LOGGER.debug("WindowsSspiNativeAuthenticator@{} released", hashCode());
		}
	}

	@Override
	public boolean authenticate(byte[] clientToken) throws WinAuthenticationServerException {
		Preconditions.checkArgument(clientToken != null, "clientToken must not be null");
		ByteBuffer peer = this.peerRef.get();
		// Fails once release has cleared the handle.
		Preconditions.checkState(peer != null, "Authenticator must be initialized");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("authenticate(clientToken={}:[{}])", clientToken.length, DUMP_TOKEN_VALUES ? Base64.getEncoder().encodeToString(clientToken) : "");
		}
		// Native code receives the token in a direct buffer sized exactly to it; an empty token
		// gives a zero-capacity buffer.
		ByteBuffer clientTokenBuf = ByteBuffer.allocateDirect(clientToken.length);
		clientTokenBuf.put(clientToken, 0, clientToken.length);
		// The verdict comes straight from the native context; the debug logging below then reads
		// more state from the same context.
		boolean authenticated = authenticate0(peer, clientTokenBuf);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("{}", this.toString());
			logSecurityRelatedStateInformation();
		}
		return authenticated;
	}

	@Override
	public boolean isAuthenticated() {
		ByteBuffer peer = this.peerRef.get();
		// Unlike the other getters, this one does not fail after release; it reports false.
		return (peer != null) && isAuthenticated0(peer);
	}

	@Override
	public boolean isAuthenticationError() {
		ByteBuffer peer = this.peerRef.get();
		Preconditions.checkState(peer != null, "Authenticator must be initialized");
		return isAuthenticationError0(peer);
	}
	
	@Override
	public boolean isClientError() {
		ByteBuffer peer = this.peerRef.get();
		Preconditions.checkState(peer != null, "Authenticator must be initialized");
		return isClientError0(peer);
	}

	@Override
	public @Nonnull Optional<byte[]> getServerToken() {
		ByteBuffer peer = this.peerRef.get();
		Preconditions.checkState(peer != null, "Authenticator must be initialized");

		// A null buffer and a zero-capacity buffer both map to an empty Optional, so callers never
		// get an empty array.
		ByteBuffer token = getServerToken0(peer);
		if (token == null) {
			return Optional.empty();
		}

		if (token.capacity() == 0) {
			return Optional.empty();
		}

		// Copies the full capacity into a fresh Java array, for example a capacity of 5 gives a
		// 5-byte array, so the result does not depend on native memory.
		byte[] ret = new byte[token.capacity()];
		token.get(ret);

		return Optional.of(ret);
	}

	@Override
	@Nonnull
	public String getErrorText() {
		ByteBuffer peer = this.peerRef.get();
		Preconditions.checkState(peer != null, "Authenticator must be initialized");
		// For example, native text "a\r\nb" becomes "ab".
		return getErrorText0(peer).replaceAll("\n", "").replaceAll("\r", "");// keep error text on a single line
	}

	@Override
	@Nonnull
	public String getClientFqn() {
		ByteBuffer peer = this.peerRef.get();
		Preconditions.checkState(peer != null, "Authenticator must be initialized");
		return getClientUserName0(peer);
	}

	@Override
	public LocalDateTime getExpirationMoment() {
		ByteBuffer peer = this.peerRef.get();
		Preconditions.checkState(peer != null, "Authenticator must be initialized");
		return getExpirationMoment0(peer);
	}

	@Override
	public @Nonnull String getAuthScheme() {
		return authScheme;
	}

	@Override
	public String toString() {
		ByteBuffer peer = this.peerRef.get();
		if (peer == null) {
			return "WindowsSspiNativeAuthenticator@" + hashCode() + "[not initialized]";
		}

		// true is passed as the all flag of toString0.
		return "WindowsSspiNativeAuthenticator@" + hashCode() + ":" + toString0(peer, true);
	}

	/**
	 * Called from authenticate only when debug logging is on; getServerUserName0 is declared to
	 * throw WinAuthenticationServerException, which would propagate out of authenticate.
	 */
	private void logSecurityRelatedStateInformation() {
		ByteBuffer peer = this.peerRef.get();

		if (peer == null) {
			LOGGER.debug("WindowsSspiNativeAuthenticator@" + hashCode() + "[not initialized]");
		} else {
			String fmt = "WindowsSspiNativeAuthenticator@{}[ServerUserName={}; SupportedProtocols={};SupportedAlgorithms={}]";
			LOGGER.debug(fmt, hashCode(), getServerUserName0(peer), getSupportedProtocols0(peer),
					getSupportedAlgorithms0(peer));
		}
	}

	/* native JAuth */
	
	static native ByteBuffer new0(String authSchemeName, @Nullable String servicePrincipal) throws WinAuthenticationServerException;

	/**
	 * Each native method below takes the handle returned by new0 as peer; delete0 is reached only
	 * through release, after getAndSet.
	 */
	static native void delete0(ByteBuffer peer);

	static native String toString0(ByteBuffer peer, boolean all);

	static native boolean authenticate0(ByteBuffer peer, ByteBuffer clientTokenBuf) throws WinAuthenticationServerException;

	static native String getSystemSecurityPackagesDescr0();

	static native String getServerUserName0(ByteBuffer peer) throws WinAuthenticationServerException;

	static native String getClientUserName0(ByteBuffer peer);

	static native LocalDateTime getExpirationMoment0(ByteBuffer peer);

	static native ByteBuffer getServerToken0(ByteBuffer peer);

	static native String getSupportedProtocols0(ByteBuffer peer);

	static native String getSupportedAlgorithms0(ByteBuffer peer);

	static native boolean isAuthenticated0(ByteBuffer peer);

	static native boolean isAuthenticationError0(ByteBuffer peer);
	
	static native boolean isClientError0(ByteBuffer peer);

	static native String getErrorText0(ByteBuffer peer);
	
}
