package com.e1c.chassis.auth.win.sspi;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.auth.win.sspi.internal.Preconditions;
import com.e1c.chassis.auth.win.sspi.internal.WindowsSspiNativeAuthenticator;

import java.security.AccessController;
import java.security.PrivilegedAction;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An authenticator factory supporting NTLM and Kerberos authentications.
 *
 */
@ThreadSafe
public final class WinAuthenticatorFactory implements IWinAuthenticatorFactory {

	private static final Logger LOGGER;

	private static final String PACKAGE_LIBRARY = "jauth";

	static {
		LOGGER = LoggerFactory.getLogger(WinAuthenticatorFactory.class.getName());
	}

	/**
	 * Volatile so createAuthenticator reads the flag without locking; writes happen only under the
	 * instance lock.
	 */
	private volatile boolean initialized = false;

	public WinAuthenticatorFactory() {
	}

	/**
	 * Create a NTLM or Kerberos authenticator (Security Context) using Windows default credentials on current host.
	 * 
	 * @param authScheme The authentication scheme. Acceptable values: NTLM, Kerberos.
	 * @return created authenticator
	 * @throws IllegalArgumentException if Factory is not initialized
	 */
	@Override
	@Nonnull
	public IWinSspiAuthenticator createAuthenticator(String authScheme) {
		// Throws IllegalArgumentException, not IllegalStateException, if initialize has not run or
		// release was called.
		Preconditions.checkArgument(initialized, "Factory must be initialized");
		return new WindowsSspiNativeAuthenticator(authScheme);
	}

	/**
	 * Create a NTLM or Kerberos authenticator (Security Context) using Windows default credentials on current host.
	 * 
	 * @param authScheme The authentication scheme. Acceptable values: NTLM, Kerberos.
	 * @param servicePrincipal The UPN of the service in
	 *            'service-user@domain.example' form or SPN in 'host/service' form. Required only for Kerberos.
	 * @return created authenticator
	 * @throws IllegalArgumentException if Factory is not initialized
	 */
	@Override
	@Nonnull
	public IWinSspiAuthenticator createAuthenticator(String authScheme, String servicePrincipal) {
		Preconditions.checkArgument(initialized, "Factory must be initialized");
		return new WindowsSspiNativeAuthenticator(authScheme, servicePrincipal);
	}

	/**
	 * Loads the native library at most once; later calls skip loading. If loading fails, the flag
	 * stays false and the link error is rethrown as WinAuthenticationInitializationException.
	 */
	public void initialize() throws WinAuthenticationInitializationException {
		try {
			synchronized (this) { // consolidated code block guard for main fields
				if (!this.initialized) {
					loadBundleLibrary(PACKAGE_LIBRARY);
					this.initialized = true;
				}
			}
			if (LOGGER.isDebugEnabled()) {
				// Runs outside the lock on every call, and only when debug logging is on.
				LOGGER.debug("Supported OS security packages: {}", WindowsSspiNativeAuthenticator.getSystemSecurityPackagesDescr());
			}
		} catch (UnsatisfiedLinkError e) {
			String msg = IMessagesList.Messages.cannotLoadNativeLibrary(PACKAGE_LIBRARY, e.getMessage());
			throw new WinAuthenticationInitializationException(msg, e);
		}
		
	}
	
	/**
	 * Only clears the flag. Authenticators already created do not read it and are unaffected.
	 */
	public void release() {
		synchronized (this) {
			this.initialized = false;
		}
		LOGGER.debug("Release");
	}
	
	/**
	 * Runs privileged so the load does not depend on the caller's permissions when a security
	 * manager is active.
	 */
	private static void loadBundleLibrary(String name) throws UnsatisfiedLinkError {
		PrivilegedAction<Object> action = () -> {
			System.loadLibrary(name);
			return null;
		};
		LOGGER.debug("Loading library: {}", name);
		AccessController.doPrivileged(action);
		LOGGER.debug("Library loaded: {}", name);
	}
	
}
