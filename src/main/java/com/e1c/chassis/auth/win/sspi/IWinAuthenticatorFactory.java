package com.e1c.chassis.auth.win.sspi;

import com.e1c.annotations.Nonnull;

import net.jcip.annotations.ThreadSafe;

/**
 * An authenticator factory supporting NTLM and Kerberos authentications.
 *
 */
@ThreadSafe
public interface IWinAuthenticatorFactory {

	/**
	 * Create a NTLM or Kerberos authenticator (Security Context) using Windows default credentials on current host.
	 * 
	 * @param authScheme The authentication scheme. Acceptable values: NTLM, Kerberos.
	 * @return created authenticator
	 * @throws IllegalArgumentException if Factory is not initialized
	 */
	@Nonnull
	IWinSspiAuthenticator createAuthenticator(String authScheme);

	/**
	 * Create a NTLM or Kerberos authenticator (Security Context) using Windows default credentials on current host.
	 *
	 * @param authScheme The authentication scheme. Acceptable values: NTLM, Kerberos.
	 * @param servicePrincipal The UPN of the service in
	 *            'service-user@domain.example' form or SPN in 'host/service' form. Required only for Kerberos.
	 * @return created authenticator
	 * @throws IllegalArgumentException if Factory is not initialized
	 */
	@Nonnull
	IWinSspiAuthenticator createAuthenticator(String authScheme, String servicePrincipal);
}
