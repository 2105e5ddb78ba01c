/* Stand-in for Windows' <windows.h> on Linux: only what jauth.c uses, with Windows' names, values
 * and signatures. Implemented in sspi.c. */
#ifndef STUB_WINDOWS_H
#define STUB_WINDOWS_H

#include <stdarg.h>
#include <stdint.h>
#include <uchar.h>

typedef char16_t WCHAR, *LPWSTR;
typedef int32_t LONG;
typedef uint32_t ULONG, DWORD, *PULONG;
typedef int64_t LONGLONG;
typedef uintptr_t ULONG_PTR;
typedef int BOOL;
typedef union { LONGLONG QuadPart; } LARGE_INTEGER;

#define FORMAT_MESSAGE_IGNORE_INSERTS 0x00000200
#define FORMAT_MESSAGE_FROM_SYSTEM 0x00001000

DWORD FormatMessageW(DWORD, const void *, DWORD, DWORD, LPWSTR, DWORD, va_list *);

#endif
