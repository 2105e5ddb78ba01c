/* Stand-in for Windows' SSPI (secur32) and FormatMessageW on Linux, so that jauth.c runs here.
 * NTLM, Kerberos and Negotiate share the protocol that the README gives. */
#define _GNU_SOURCE
#include "sspi.h"

#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <time.h>
#include <unistd.h>

#define PACKAGE_COUNT 3
#define CHALLENGE_SIZE 8
#define NAME_SIZE 256

static const char *const PACKAGES[PACKAGE_COUNT] = { "NTLM", "Kerberos", "Negotiate" };

static const struct {
	SECURITY_STATUS status;
	const char *text;
} MESSAGES[] = {
	{ SEC_E_OK, "The operation completed successfully.\r\n" },
	{ SEC_I_CONTINUE_NEEDED, "The function completed successfully, but must be called again to complete the context\r\n" },
	{ SEC_E_INVALID_HANDLE, "The handle specified is invalid\r\n" },
	{ SEC_E_UNSUPPORTED_FUNCTION, "The function requested is not supported\r\n" },
	{ SEC_E_INTERNAL_ERROR, "The Local Security Authority cannot be contacted\r\n" },
	{ SEC_E_SECPKG_NOT_FOUND, "The requested security package does not exist\r\n" },
	{ SEC_E_INVALID_TOKEN, "The token supplied to the function is invalid\r\n" },
	{ SEC_E_LOGON_DENIED, "The logon attempt failed\r\n" },
	{ SEC_E_OUT_OF_SEQUENCE, "The message supplied for verification is out of sequence\r\n" },
};

typedef struct {
	int package;
	WCHAR name[NAME_SIZE];
} Credentials;

typedef struct {
	int package;
	SECURITY_STATUS status; /* SEC_I_CONTINUE_NEEDED while the password is awaited */
	unsigned char challenge[CHALLENGE_SIZE];
	char user[NAME_SIZE];
} Context;

/* Writes UTF-8 s (BMP only) to out as NUL-terminated UTF-16; returns its length. */
static size_t utf16(const char *s, WCHAR *out) {
	size_t n = 0;
	for (const unsigned char *p = (const unsigned char *) s; *p; n++) {
		int more = *p >= 0xE0 ? 2 : *p >= 0xC0;
		out[n] = *p++ & (0x7F >> more);
		for (; more > 0 && (*p & 0xC0) == 0x80; more--)
			out[n] = out[n] << 6 | (*p++ & 0x3F);
	}
	out[n] = 0;
	return n;
}

/* One buffer: the infos of count packages from first, then their names. */
static PSecPkgInfoW newPackageInfos(int first, int count) {
	PSecPkgInfoW infos = calloc(count, sizeof(SecPkgInfoW) + 16 * sizeof(WCHAR));
	for (int i = 0; i < count; i++)
		utf16(PACKAGES[first + i], infos[i].Name = (WCHAR *) (infos + count) + 16 * i);
	return infos;
}

static BOOL isNamed(const WCHAR *name, const char *package) {
	while (*package && *name == (WCHAR) *package)
		name++, package++;
	return !*name && !*package;
}

static SECURITY_STATUS checkPassword(Context *ctx, PSecBuffer in) {
	if (in->cbBuffer < CHALLENGE_SIZE || memcmp(in->pvBuffer, ctx->challenge, CHALLENGE_SIZE) != 0)
		return SEC_E_INVALID_TOKEN;
	const char *password = (const char *) in->pvBuffer + CHALLENGE_SIZE;
	size_t length = in->cbBuffer - CHALLENGE_SIZE;
	const char *path = getenv("SSPI_ACCOUNTS");
	FILE *accounts = path ? fopen(path, "r") : NULL;
	if (!accounts)
		return SEC_E_INTERNAL_ERROR;
	SECURITY_STATUS status = SEC_E_LOGON_DENIED;
	char line[2 * NAME_SIZE];
	while (status != SEC_E_OK && fgets(line, sizeof(line), accounts)) {
		line[strcspn(line, "\r\n")] = 0;
		char *colon = strchr(line, ':');
		if (colon && (*colon++ = 0, strcasecmp(line, ctx->user) == 0) && strlen(colon) == length
				&& memcmp(colon, password, length) == 0) {
			strcpy(ctx->user, line);
			status = SEC_E_OK;
		}
	}
	fclose(accounts);
	return status;
}

SECURITY_STATUS AcquireCredentialsHandleW(LPWSTR pszPrincipal, LPWSTR pszPackage, ULONG fCredentialUse,
		void *pvLogonId, void *pAuthData, void *pGetKeyFn, void *pvGetKeyArgument,
		PCredHandle phCredential, PTimeStamp ptsExpiry) {
	Credentials *cred = calloc(1, sizeof(Credentials));
	while (cred->package < PACKAGE_COUNT && !isNamed(pszPackage, PACKAGES[cred->package]))
		cred->package++;
	if (cred->package == PACKAGE_COUNT) {
		free(cred);
		return SEC_E_SECPKG_NOT_FOUND;
	}
	/* The name: the principal given, else the login name. */
	struct passwd *login = getpwuid(geteuid());
	utf16(login ? login->pw_name : "", cred->name);
	for (size_t i = 0; pszPrincipal && i < NAME_SIZE - 1 && (i == 0 || pszPrincipal[i - 1]); i++)
		cred->name[i] = pszPrincipal[i];
	phCredential->dwLower = (ULONG_PTR) cred;
	return SEC_E_OK;
}

/* Allocates the output token, as jauth.c asks with ASC_REQ_ALLOCATE_MEMORY. */
SECURITY_STATUS AcceptSecurityContext(PCredHandle phCredential, PCtxtHandle phContext,
		PSecBufferDesc pInput, ULONG fContextReq, ULONG TargetDataRep, PCtxtHandle phNewContext,
		PSecBufferDesc pOutput, PULONG pfContextAttr, PTimeStamp ptsExpiry) {
	PSecBuffer in = pInput->pBuffers, out = pOutput->pBuffers;
	Context *ctx = phContext ? (Context *) phContext->dwLower : NULL;
	if (ctx && ctx->status != SEC_I_CONTINUE_NEEDED)
		return SEC_E_OUT_OF_SEQUENCE;
	if (ctx && (ctx->status = checkPassword(ctx, in)) == SEC_E_OK) {
		time_t expiry = time(NULL) + 10 * 3600;
		struct tm local;
		localtime_r(&expiry, &local);
		/* FILETIME ticks (100 ns since 1601) on the local wall clock */
		ptsExpiry->QuadPart = ((LONGLONG) expiry + local.tm_gmtoff + 11644473600LL) * 10000000LL;
	}
	if (ctx)
		return ctx->status;
	if (in->cbBuffer >= NAME_SIZE || !memchr(in->pvBuffer, '\\', in->cbBuffer))
		return SEC_E_INVALID_TOKEN;
	ctx = calloc(1, sizeof(Context));
	ctx->package = ((Credentials *) phCredential->dwLower)->package;
	ctx->status = SEC_I_CONTINUE_NEEDED;
	memcpy(ctx->user, in->pvBuffer, in->cbBuffer);
	getrandom(ctx->challenge, CHALLENGE_SIZE, 0);
	out->pvBuffer = malloc(CHALLENGE_SIZE);
	memcpy(out->pvBuffer, ctx->challenge, out->cbBuffer = CHALLENGE_SIZE);
	phNewContext->dwLower = (ULONG_PTR) ctx;
	return SEC_I_CONTINUE_NEEDED;
}

SECURITY_STATUS QueryContextAttributesW(PCtxtHandle phContext, ULONG ulAttribute, void *pBuffer) {
	Context *ctx = (Context *) phContext->dwLower;
	if (!ctx)
		return SEC_E_INVALID_HANDLE;
	if (ulAttribute == SECPKG_ATTR_PACKAGE_INFO)
		((SecPkgContext_PackageInfoW *) pBuffer)->PackageInfo = newPackageInfos(ctx->package, 1);
	else if (ulAttribute != SECPKG_ATTR_NAMES)
		return SEC_E_UNSUPPORTED_FUNCTION;
	else if (ctx->status != SEC_E_OK)
		return SEC_E_OUT_OF_SEQUENCE;
	else
		utf16(ctx->user, ((SecPkgContext_NamesW *) pBuffer)->sUserName = malloc(NAME_SIZE * sizeof(WCHAR)));
	return SEC_E_OK;
}

SECURITY_STATUS QueryCredentialsAttributesW(PCredHandle phCredential, ULONG ulAttribute, void *pBuffer) {
	WCHAR *name = ((SecPkgCredentials_NamesW *) pBuffer)->sUserName = malloc(NAME_SIZE * sizeof(WCHAR));
	memcpy(name, ((Credentials *) phCredential->dwLower)->name, NAME_SIZE * sizeof(WCHAR));
	return SEC_E_OK;
}

SECURITY_STATUS EnumerateSecurityPackagesW(PULONG pcPackages, PSecPkgInfoW *ppPackageInfo) {
	*ppPackageInfo = newPackageInfos(0, *pcPackages = PACKAGE_COUNT);
	return SEC_E_OK;
}

SECURITY_STATUS FreeContextBuffer(void *pvContextBuffer) {
	free(pvContextBuffer);
	return SEC_E_OK;
}

SECURITY_STATUS DeleteSecurityContext(PCtxtHandle phContext) {
	return FreeContextBuffer((Context *) phContext->dwLower);
}

SECURITY_STATUS FreeCredentialsHandle(PCredHandle phCredential) {
	return FreeContextBuffer((Credentials *) phCredential->dwLower);
}

/* Windows' English text for each status above; 0 for any other. */
DWORD FormatMessageW(DWORD dwFlags, const void *lpSource, DWORD dwMessageId, DWORD dwLanguageId, LPWSTR lpBuffer,
		DWORD nSize, va_list *Arguments) {
	for (size_t i = 0; i < sizeof(MESSAGES) / sizeof(MESSAGES[0]); i++)
		if ((DWORD) MESSAGES[i].status == dwMessageId && strlen(MESSAGES[i].text) < nSize)
			return utf16(MESSAGES[i].text, lpBuffer);
	return 0;
}
