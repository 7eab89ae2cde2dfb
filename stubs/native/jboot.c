/*
 * Stand-in for the native client library libjboot (test and run classpath only, never shipped).
 * It defines only the native methods that the Java code calls; each one hands its arguments, ints
 * and booleans boxed, to the Java side of the stand-in, com.alibaba.jboot.NativeStandIn.call, and
 * returns what that returns. A Java exception thrown there passes through to the caller.
 */
#include <jni.h>
#include <stdarg.h>

static jobject forward(JNIEnv *env, jobject self, const char *name, int count, ...)
{
    jclass standIn = (*env)->FindClass(env, "com/alibaba/jboot/NativeStandIn");
    if (standIn == NULL) {
        return NULL;
    }
    jmethodID call = (*env)->GetStaticMethodID(env, standIn, "call",
        "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    jobjectArray args = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list list;
    va_start(list, count);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, args, i, va_arg(list, jobject));
    }
    va_end(list);
    return (*env)->CallStaticObjectMethod(env, standIn, call, self, (*env)->NewStringUTF(env, name), args);
}

static jobject box(JNIEnv *env, jboolean value)
{
    jclass type = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, type, "valueOf", "(Z)Ljava/lang/Boolean;");
    return (*env)->CallStaticObjectMethod(env, type, valueOf, value);
}

#define NAME(cls, method) Java_com_alibaba_jboot_##cls##_##method
#define VOID_1(cls, method) JNIEXPORT void JNICALL NAME(cls, method)(JNIEnv *env, jobject self, jobject a) \
    { forward(env, self, #method, 1, a); }
#define VOID_0(cls, method) JNIEXPORT void JNICALL NAME(cls, method)(JNIEnv *env, jobject self) \
    { forward(env, self, #method, 0); }
#define OBJECT_0(cls, method, type) JNIEXPORT type JNICALL NAME(cls, method)(JNIEnv *env, jobject self) \
    { return (type) forward(env, self, #method, 0); }
#define OBJECT_1(cls, method) JNIEXPORT jobject JNICALL NAME(cls, method)(JNIEnv *env, jobject self, jobject a) \
    { return forward(env, self, #method, 1, a); }
#define OBJECT_2(cls, method) JNIEXPORT jobject JNICALL NAME(cls, method)(JNIEnv *env, jobject self, jobject a, jobject b) \
    { return forward(env, self, #method, 2, a, b); }

VOID_1(JbootNative, initNative)
VOID_1(JbootNative, initCache)
VOID_1(JbootNative, initStorage)
VOID_1(JbootNative, initAdmin)

OBJECT_0(JbootSupport, getLogName, jstring)
OBJECT_0(JbootSupport, getNativeConf, jstring)

OBJECT_2(JbootStorage, create)
OBJECT_2(JbootStorage, open)
OBJECT_1(JbootStorage, rename)
OBJECT_1(JbootStorage, delete)
OBJECT_1(JbootStorage, getFileStatus)
OBJECT_1(JbootStorage, list)
OBJECT_1(JbootStorage, finalizeFile)
OBJECT_1(JbootStorage, getXattr)
OBJECT_1(JbootStorage, setXattr)
OBJECT_1(JbootStorage, listXattrs)
OBJECT_1(JbootStorage, removeXattr)
OBJECT_1(JbootStorage, setPermission)
OBJECT_1(JbootStorage, checkPermission)
OBJECT_1(JbootStorage, setOwner)
OBJECT_1(JbootStorage, getFileBlockLocations)
OBJECT_1(JbootStorage, getContentSummary)
OBJECT_1(JbootStorage, getNamespaceInfo)
OBJECT_1(JbootStorage, cache)
OBJECT_1(JbootStorage, uncache)
OBJECT_1(JbootStorage, archive)
OBJECT_1(JbootStorage, unarchive)
OBJECT_1(JbootStorage, checkProgress)
OBJECT_2(JbootStorage, createStreamCacheWriter)
OBJECT_2(JbootStorage, createStreamCacheReader)
OBJECT_1(JbootStorage, getAuditLogBucket)

OBJECT_2(JbootCache, readObject)
OBJECT_2(JbootCache, putObject)
OBJECT_1(JbootCache, initUploadObject)
OBJECT_2(JbootCache, uploadPart)
OBJECT_1(JbootCache, completeUploadObject)
OBJECT_1(JbootCache, listMultipartUpload)
OBJECT_1(JbootCache, abortUploadObject)
OBJECT_1(JbootCache, copyPart)
OBJECT_1(JbootCache, mkdir)
OBJECT_1(JbootCache, rename)
OBJECT_1(JbootCache, delete)
OBJECT_2(JbootCache, create)
OBJECT_2(JbootCache, open)
OBJECT_1(JbootCache, getStatus)
OBJECT_1(JbootCache, list)
OBJECT_1(JbootCache, getFileBlockLocations)
OBJECT_1(JbootCache, checkPermission)
OBJECT_1(JbootCache, cache)
OBJECT_1(JbootCache, uncache)
OBJECT_1(JbootCache, archive)
OBJECT_1(JbootCache, unarchive)
OBJECT_1(JbootCache, checkProgress)
OBJECT_1(JbootCache, getContentSummary)

OBJECT_1(JbootAdmin, archive)
OBJECT_1(JbootAdmin, diff)
OBJECT_1(JbootAdmin, sync)
OBJECT_1(JbootAdmin, setStoragePolicy)
OBJECT_1(JbootAdmin, getStoragePolicy)
OBJECT_1(JbootAdmin, fsckBlocklet)
OBJECT_1(JbootAdmin, fsckFilelet)
OBJECT_1(JbootAdmin, queryMetaStatus)
OBJECT_1(JbootAdmin, transitionLeadership)
OBJECT_1(JbootAdmin, decommission)

OBJECT_2(JbootBlockletWriter, writeInternal)
OBJECT_2(JbootBlockletWriter, writeDirect)
OBJECT_1(JbootBlockletWriter, finalizeInternal)
OBJECT_1(JbootBlockletWriter, flushMultipartUploadInternal)
VOID_0(JbootBlockletWriter, destroy)

JNIEXPORT jobject JNICALL NAME(JbootBlockletReader, readInternal)(JNIEnv *env, jobject self,
    jobject request, jobject buffer, jboolean readOssOnly, jboolean randomRead)
{
    return forward(env, self, "readInternal", 4, request, buffer, box(env, readOssOnly), box(env, randomRead));
}
VOID_0(JbootBlockletReader, destroy)
