package com.e1c.chassis.auth.win.sspi;

import com.e1c.annotations.Nonnull;

import java.time.LocalDateTime;
import java.util.Optional;

import net.jcip.annotations.NotThreadSafe;

/**
 * A container (wrapper) around Windows SSPI, supporting NTLM and Kerberos authentications.<br/>
 * WARNING: The implementation is <b>NOT</b> thread safe!
 *
 */
@NotThreadSafe
public interface IWinSspiAuthenticator {
	
	/**
	 * Passes one client token to the native context and returns its result. A null token is
	 * rejected before any native call.
	 */
	boolean authenticate(byte[] clientToken) throws WinAuthenticationServerException;

	boolean isAuthenticated();

	/**
	 * Returns error on authentication process (server related)
	 */
	boolean isAuthenticationError();
	
	/**
	 * Returns error on authentication process (client related)
	 */
	boolean isClientError();

	/**
	 * Empty both when no token is produced and when it has zero length.
	 */
	@Nonnull
	Optional<byte[]> getServerToken();

	/**
	 * Text of latest error as string formated as "error text" localized on host Locale
	 */
	@Nonnull
	String getErrorText();

	@Nonnull
	String getClientFqn();

	/**
	 * Security context expiration information
	 */
	LocalDateTime getExpirationMoment();

	/**
	 * The scheme name given at creation, returned unchanged.
	 */
	@Nonnull
	String getAuthScheme();

	/**
	 * Release native resources
	 */
	void release();
}
