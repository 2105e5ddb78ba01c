/* WindowsSspiNativeAuthenticator's native side over Windows SSPI; strings cross as UTF-16. */
#include <windows.h>
#define SECURITY_WIN32
#include <sspi.h>

#include <stdio.h>
#include <stdlib.h>

#include "com_e1c_chassis_auth_win_sspi_internal_WindowsSspiNativeAuthenticator.h"

#define TEXT_SIZE 1024
#define JNI_METHOD(type, name) \
	JNIEXPORT type JNICALL Java_com_e1c_chassis_auth_win_sspi_internal_WindowsSspiNativeAuthenticator_##name
#define PEER_METHOD(type, name) JNI_METHOD(type, name)(JNIEnv *env, jclass cls, jobject peer)

/* The peer: a direct ByteBuffer over a malloc'd Peer. */
typedef struct {
	CredHandle credentials;
	CtxtHandle context;
	BOOL hasContext;
	SECURITY_STATUS status;
	SecBuffer token;
	TimeStamp expiry; /* 0 before any */
} Peer;

static Peer *peerOf(JNIEnv *env, jobject peer) {
	return (Peer *) (*env)->GetDirectBufferAddress(env, peer);
}

/* A NUL-terminated copy of s, or NULL; free it. */
static WCHAR *newWide(JNIEnv *env, jstring s) {
	if (s == NULL)
		return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	WCHAR *w = calloc(n + 1, sizeof(WCHAR));
	(*env)->GetStringRegion(env, s, 0, n, (jchar *) w);
	return w;
}

/* Appends s to text, after ", " if not empty; returns the new length. */
static jsize append(jchar *text, jsize n, const WCHAR *s) {
	if (n > 0 && n + 2 <= TEXT_SIZE) {
		text[n++] = ',';
		text[n++] = ' ';
	}
	for (; *s && n < TEXT_SIZE; s++)
		text[n++] = *s;
	return n;
}

/* A Java string of s; frees buffer, which SSPI returned. */
static jstring takeString(JNIEnv *env, const WCHAR *s, void *buffer) {
	jchar text[TEXT_SIZE];
	jsize n = append(text, 0, s);
	FreeContextBuffer(buffer);
	return (*env)->NewString(env, text, n);
}

static jstring errorText(JNIEnv *env, SECURITY_STATUS status) {
	WCHAR text[TEXT_SIZE];
	DWORD n = FormatMessageW(FORMAT_MESSAGE_FROM_SYSTEM | FORMAT_MESSAGE_IGNORE_INSERTS, NULL, (DWORD) status, 0,
			text, TEXT_SIZE, NULL);
	if (n > 0)
		return (*env)->NewString(env, (const jchar *) text, (jsize) n);
	char hex[32];
	snprintf(hex, sizeof(hex), "SSPI error 0x%08X", (unsigned) status);
	return (*env)->NewStringUTF(env, hex);
}

static void throwServerException(JNIEnv *env, SECURITY_STATUS status) {
	jclass type = (*env)->FindClass(env, "com/e1c/chassis/auth/win/sspi/WinAuthenticationServerException");
	jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;)V");
	(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, type, init, errorText(env, status)));
}

/* Failures that the client caused. */
static BOOL isClientError(SECURITY_STATUS status) {
	return status == SEC_E_INVALID_TOKEN || status == SEC_E_LOGON_DENIED || status == SEC_E_TIME_SKEW
			|| status == SEC_E_MESSAGE_ALTERED;
}

static BOOL isAuthenticationError(SECURITY_STATUS status) {
	return status < 0 && !isClientError(status);
}

JNI_METHOD(jobject, new0)(JNIEnv *env, jclass cls, jstring authSchemeName, jstring servicePrincipal) {
	Peer *p = calloc(1, sizeof(Peer));
	WCHAR *scheme = newWide(env, authSchemeName);
	WCHAR *principal = newWide(env, servicePrincipal);
	SECURITY_STATUS status = AcquireCredentialsHandleW(principal, scheme, SECPKG_CRED_INBOUND, NULL, NULL, NULL,
			NULL, &p->credentials, NULL);
	free(scheme);
	free(principal);
	if (status != SEC_E_OK) {
		free(p);
		throwServerException(env, status);
		return NULL;
	}
	/* the handshake waits for its first token */
	p->status = SEC_I_CONTINUE_NEEDED;
	return (*env)->NewDirectByteBuffer(env, p, sizeof(Peer));
}

PEER_METHOD(void, delete0) {
	Peer *p = peerOf(env, peer);
	if (p->token.pvBuffer)
		FreeContextBuffer(p->token.pvBuffer);
	if (p->hasContext)
		DeleteSecurityContext(&p->context);
	FreeCredentialsHandle(&p->credentials);
	free(p);
}

JNI_METHOD(jboolean, authenticate0)(JNIEnv *env, jclass cls, jobject peer, jobject clientTokenBuf) {
	Peer *p = peerOf(env, peer);
	SecBuffer in = { (ULONG) (*env)->GetDirectBufferCapacity(env, clientTokenBuf), SECBUFFER_TOKEN,
			(*env)->GetDirectBufferAddress(env, clientTokenBuf) };
	SecBuffer out = { 0, SECBUFFER_TOKEN, NULL };
	SecBufferDesc input = { SECBUFFER_VERSION, 1, &in }, output = { SECBUFFER_VERSION, 1, &out };
	ULONG attributes;
	TimeStamp expiry;
	if (p->token.pvBuffer)
		FreeContextBuffer(p->token.pvBuffer);
	p->status = AcceptSecurityContext(&p->credentials, p->hasContext ? &p->context : NULL, &input,
			ASC_REQ_ALLOCATE_MEMORY | ASC_REQ_CONNECTION, SECURITY_NATIVE_DREP, &p->context, &output, &attributes,
			&expiry);
	p->token = out;
	p->hasContext |= p->status == SEC_E_OK || p->status == SEC_I_CONTINUE_NEEDED;
	if (p->status == SEC_E_OK)
		p->expiry = expiry;
	return p->status == SEC_E_OK;
}

PEER_METHOD(jboolean, isAuthenticated0) {
	return peerOf(env, peer)->status == SEC_E_OK;
}

PEER_METHOD(jboolean, isClientError0) {
	return isClientError(peerOf(env, peer)->status);
}

PEER_METHOD(jboolean, isAuthenticationError0) {
	return isAuthenticationError(peerOf(env, peer)->status);
}

PEER_METHOD(jstring, getErrorText0) {
	return errorText(env, peerOf(env, peer)->status);
}

PEER_METHOD(jobject, getServerToken0) {
	Peer *p = peerOf(env, peer);
	return p->token.pvBuffer ? (*env)->NewDirectByteBuffer(env, p->token.pvBuffer, p->token.cbBuffer) : NULL;
}

PEER_METHOD(jstring, getClientUserName0) {
	SecPkgContext_NamesW names;
	if (QueryContextAttributesW(&peerOf(env, peer)->context, SECPKG_ATTR_NAMES, &names) != SEC_E_OK)
		return (*env)->NewStringUTF(env, "");
	return takeString(env, names.sUserName, names.sUserName);
}

PEER_METHOD(jstring, getServerUserName0) {
	SecPkgCredentials_NamesW names;
	SECURITY_STATUS status =
			QueryCredentialsAttributesW(&peerOf(env, peer)->credentials, SECPKG_CRED_ATTR_NAMES, &names);
	if (status == SEC_E_OK)
		return takeString(env, names.sUserName, names.sUserName);
	throwServerException(env, status);
	return NULL;
}

PEER_METHOD(jobject, getExpirationMoment0) {
	Peer *p = peerOf(env, peer);
	if (p->expiry.QuadPart == 0)
		return NULL;
	/* FILETIME ticks: 100 ns since 1601-01-01, on the local wall clock */
	LONGLONG ticks = p->expiry.QuadPart;
	jclass dateTime = (*env)->FindClass(env, "java/time/LocalDateTime");
	jclass offset = (*env)->FindClass(env, "java/time/ZoneOffset");
	jobject utc = (*env)->GetStaticObjectField(env, offset,
			(*env)->GetStaticFieldID(env, offset, "UTC", "Ljava/time/ZoneOffset;"));
	jmethodID ofEpochSecond = (*env)->GetStaticMethodID(env, dateTime, "ofEpochSecond",
			"(JILjava/time/ZoneOffset;)Ljava/time/LocalDateTime;");
	return (*env)->CallStaticObjectMethod(env, dateTime, ofEpochSecond, (jlong) (ticks / 10000000 - 11644473600LL),
			(jint) (ticks % 10000000 * 100), utc);
}

PEER_METHOD(jstring, getSupportedProtocols0) {
	SecPkgContext_PackageInfoW info;
	SECURITY_STATUS status = QueryContextAttributesW(&peerOf(env, peer)->context, SECPKG_ATTR_PACKAGE_INFO, &info);
	if (status != SEC_E_OK)
		return errorText(env, status);
	return takeString(env, info.PackageInfo->Name, info.PackageInfo);
}

PEER_METHOD(jstring, getSupportedAlgorithms0) {
	SecPkgContext_KeyInfoW info;
	jchar text[TEXT_SIZE];
	SECURITY_STATUS status = QueryContextAttributesW(&peerOf(env, peer)->context, SECPKG_ATTR_KEY_INFO, &info);
	if (status != SEC_E_OK)
		return errorText(env, status);
	jsize n = append(text, append(text, 0, info.sSignatureAlgorithmName), info.sEncryptAlgorithmName);
	FreeContextBuffer(info.sSignatureAlgorithmName);
	FreeContextBuffer(info.sEncryptAlgorithmName);
	return (*env)->NewString(env, text, n);
}

JNI_METHOD(jstring, toString0)(JNIEnv *env, jclass cls, jobject peer, jboolean all) {
	Peer *p = peerOf(env, peer);
	char text[160];
	int n = snprintf(text, sizeof(text), "[status=0x%08X", (unsigned) p->status);
	if (all)
		n += snprintf(text + n, sizeof(text) - n, ", authenticated=%d, clientError=%d, authenticationError=%d, tokenLength=%lu",
				p->status == SEC_E_OK, isClientError(p->status), isAuthenticationError(p->status),
				(unsigned long) p->token.cbBuffer);
	snprintf(text + n, sizeof(text) - n, "]");
	return (*env)->NewStringUTF(env, text);
}

JNI_METHOD(jstring, getSystemSecurityPackagesDescr0)(JNIEnv *env, jclass cls) {
	ULONG count;
	PSecPkgInfoW packages;
	jchar text[TEXT_SIZE];
	jsize n = 0;
	SECURITY_STATUS status = EnumerateSecurityPackagesW(&count, &packages);
	if (status != SEC_E_OK)
		return errorText(env, status);
	for (ULONG i = 0; i < count; i++)
		n = append(text, n, packages[i].Name);
	FreeContextBuffer(packages);
	return (*env)->NewString(env, text, n);
}
