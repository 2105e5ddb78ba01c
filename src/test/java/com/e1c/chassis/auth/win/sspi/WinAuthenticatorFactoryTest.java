/*
 * Tests the factory and its authenticators through whole handshakes. The factory must be
 * initialized before createAuthenticator. The client's first token is a user name, and its second
 * is the server token followed by a password. The start helper runs the first round, which must
 * not yet authenticate. The answer helper then builds the second round's token from the server's
 * reply. Other tests tell client errors from authentication errors, check that release makes later
 * calls fail, and check the diagnostic strings.
 */
package com.e1c.chassis.auth.win.sspi;

import static org.junit.jupiter.api.Assertions.*;

import com.e1c.chassis.auth.win.sspi.internal.WindowsSspiNativeAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class WinAuthenticatorFactoryTest {

	private final WinAuthenticatorFactory factory = new WinAuthenticatorFactory();

	@Test
	void initializeLoadsTheLibraryOnceAndLogsThePackages() {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		factory.initialize();
		factory.initialize();
		System.setErr(err);
		// Splitting with limit -1 keeps trailing empty pieces, so a single logged load gives
		// exactly two pieces; the second initialize must not load again.
		assertEquals(2, log.toString().split("Library loaded: jauth", -1).length, log.toString());
		assertTrue(log.toString().contains("Supported OS security packages: NTLM, Kerberos, Negotiate"));
	}

	@Test
	void createAuthenticatorChecksTheFactoryAndItsArguments() {
		// Before initialize, even a valid scheme is rejected as an argument error.
		assertThrows(IllegalArgumentException.class, () -> factory.createAuthenticator("NTLM"));
		factory.initialize();
		for (String scheme : new String[] { "NTLM", "Kerberos", "Negotiate" }) {
			factory.createAuthenticator(scheme).release();
		}
		assertEquals("The requested security package does not exist",
				assertThrows(WinAuthenticationServerException.class, () -> factory.createAuthenticator("Digest")).getMessage());
		assertThrows(IllegalArgumentException.class, () -> factory.createAuthenticator(""));
		// An empty second argument is rejected just as an empty scheme is.
		assertThrows(IllegalArgumentException.class, () -> factory.createAuthenticator("NTLM", ""));
		factory.release();
		// After release the factory rejects requests as it did before initialize.
		assertThrows(IllegalArgumentException.class, () -> factory.createAuthenticator("NTLM"));
	}

	@Test
	void handshakeAuthenticatesTheClient() {
		IWinSspiAuthenticator authenticator = start("Kerberos", "example\\alice");
		assertTrue(authenticator.authenticate(answer(authenticator, "secret")));
		assertTrue(authenticator.isAuthenticated());
		assertTrue(authenticator.getServerToken().isEmpty());
		assertEquals("EXAMPLE\\alice", authenticator.getClientFqn());
		// The third argument is the allowed delta, so expiry must be 599 to 601 whole minutes from
		// now.
		assertEquals(600, Duration.between(LocalDateTime.now(), authenticator.getExpirationMoment()).toMinutes(), 1);
		assertEquals("Kerberos", authenticator.getAuthScheme());
	}

	@Test
	void failuresAreToldApart() {
		IWinSspiAuthenticator authenticator = start("NTLM", "EXAMPLE\\bob");
		// This user's domain is accepted in the first round, yet the second round fails as a
		// client error.
		assertFalse(authenticator.authenticate(answer(authenticator, "secret")));
		assertTrue(authenticator.isClientError());
		assertFalse(authenticator.isAuthenticationError());
		assertEquals("The logon attempt failed", authenticator.getErrorText());
		// A single zero byte as the token turns the failure into an authentication error.
		assertFalse(authenticator.authenticate(new byte[1]));
		assertTrue(authenticator.isAuthenticationError());
		assertThrows(IllegalArgumentException.class, () -> authenticator.authenticate(null));
		// A user name with no backslash part fails already in the first round.
		assertTrue(start("Negotiate", "alice").isClientError());
	}

	@Test
	void releaseEndsTheAuthenticator() {
		IWinSspiAuthenticator authenticator = start("NTLM", "EXAMPLE\\alice");
		authenticator.release();
		assertFalse(authenticator.isAuthenticated());
		assertTrue(authenticator.toString().endsWith("[not initialized]"));
		assertThrows(IllegalStateException.class, authenticator::getClientFqn);
		// A second release must not throw.
		authenticator.release();
	}

	@Test
	void diagnosticsDescribeTheState() {
		assertEquals("NTLM, Kerberos, Negotiate", WindowsSspiNativeAuthenticator.getSystemSecurityPackagesDescr());
		// After the first round, the description reports the status and an eight-byte server token
		// waiting for the client.
		assertTrue(start("Negotiate", "EXAMPLE\\alice").toString().endsWith(":[status=0x00090312, authenticated=0, "
				+ "clientError=0, authenticationError=0, tokenLength=8]"));
	}

	private IWinSspiAuthenticator start(String scheme, String user) {
		factory.initialize();
		IWinSspiAuthenticator authenticator = factory.createAuthenticator(scheme, "HTTP/server");
		// The first token alone never completes the handshake, so every authenticator returned
		// here is mid-exchange.
		assertFalse(authenticator.authenticate(user.getBytes()));
		return authenticator;
	}

	/** The client's second token. */
	private static byte[] answer(IWinSspiAuthenticator authenticator, String password) {
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		// orElseThrow fails the test if the first round left no server token.
		token.writeBytes(authenticator.getServerToken().orElseThrow());
		token.writeBytes(password.getBytes());
		return token.toByteArray();
	}
}
