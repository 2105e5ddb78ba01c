import com.e1c.chassis.auth.win.sspi.IWinSspiAuthenticator;
import com.e1c.chassis.auth.win.sspi.WinAuthenticatorFactory;

import java.io.ByteArrayOutputStream;

/** Authenticates one client; the arguments are a scheme, a user and a password. */
public class Example {

	public static void main(String[] args) {
		WinAuthenticatorFactory factory = new WinAuthenticatorFactory();
		factory.initialize();
		IWinSspiAuthenticator authenticator = factory.createAuthenticator(args[0]);
		// the client: the user, then the challenge and the password
		if (!authenticator.authenticate(args[1].getBytes())) {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.writeBytes(authenticator.getServerToken().orElse(new byte[0]));
			answer.writeBytes(args[2].getBytes());
			authenticator.authenticate(answer.toByteArray());
		}
		System.out.println(authenticator.isAuthenticated()
				? "Authenticated " + authenticator.getClientFqn() + " until " + authenticator.getExpirationMoment()
				: authenticator.getErrorText());
		authenticator.release();
		factory.release();
	}
}
