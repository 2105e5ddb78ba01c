/* Stand-in for Windows' <sspi.h> on Linux: only what jauth.c uses, with Windows' names, values
 * and signatures. Implemented in sspi.c. */
#include "windows.h"

typedef LONG SECURITY_STATUS;
typedef struct { ULONG_PTR dwLower, dwUpper; } SecHandle, CredHandle, *PCredHandle, CtxtHandle, *PCtxtHandle;
typedef LARGE_INTEGER TimeStamp, *PTimeStamp;
typedef struct { ULONG cbBuffer, BufferType; void *pvBuffer; } SecBuffer, *PSecBuffer;
typedef struct { ULONG ulVersion, cBuffers; PSecBuffer pBuffers; } SecBufferDesc, *PSecBufferDesc;
typedef struct { WCHAR *Name; } SecPkgInfoW, *PSecPkgInfoW;
typedef struct { WCHAR *sUserName; } SecPkgContext_NamesW, SecPkgCredentials_NamesW;
typedef struct { PSecPkgInfoW PackageInfo; } SecPkgContext_PackageInfoW;
typedef struct { WCHAR *sSignatureAlgorithmName, *sEncryptAlgorithmName; } SecPkgContext_KeyInfoW;

#define SEC_E_OK 0
#define SEC_I_CONTINUE_NEEDED ((LONG) 0x00090312)
#define SEC_E_INVALID_HANDLE ((LONG) 0x80090301)
#define SEC_E_UNSUPPORTED_FUNCTION ((LONG) 0x80090302)
#define SEC_E_INTERNAL_ERROR ((LONG) 0x80090304)
#define SEC_E_SECPKG_NOT_FOUND ((LONG) 0x80090305)
#define SEC_E_INVALID_TOKEN ((LONG) 0x80090308)
#define SEC_E_LOGON_DENIED ((LONG) 0x8009030C)
#define SEC_E_MESSAGE_ALTERED ((LONG) 0x8009030F)
#define SEC_E_OUT_OF_SEQUENCE ((LONG) 0x80090310)
#define SEC_E_TIME_SKEW ((LONG) 0x80090324)

#define SECPKG_CRED_INBOUND 1
#define SECPKG_CRED_ATTR_NAMES 1
#define SECPKG_ATTR_NAMES 1
#define SECPKG_ATTR_KEY_INFO 5
#define SECPKG_ATTR_PACKAGE_INFO 10
#define SECBUFFER_VERSION 0
#define SECBUFFER_TOKEN 2
#define SECURITY_NATIVE_DREP 0x10
#define ASC_REQ_ALLOCATE_MEMORY 0x100
#define ASC_REQ_CONNECTION 0x800

SECURITY_STATUS AcquireCredentialsHandleW(LPWSTR, LPWSTR, ULONG, void *, void *, void *, void *,
		PCredHandle, PTimeStamp);
SECURITY_STATUS AcceptSecurityContext(PCredHandle, PCtxtHandle, PSecBufferDesc, ULONG, ULONG, PCtxtHandle,
		PSecBufferDesc, PULONG, PTimeStamp);
SECURITY_STATUS QueryContextAttributesW(PCtxtHandle, ULONG, void *);
SECURITY_STATUS QueryCredentialsAttributesW(PCredHandle, ULONG, void *);
SECURITY_STATUS EnumerateSecurityPackagesW(PULONG, PSecPkgInfoW *);
SECURITY_STATUS FreeContextBuffer(void *);
SECURITY_STATUS DeleteSecurityContext(PCtxtHandle);
SECURITY_STATUS FreeCredentialsHandle(PCredHandle);
