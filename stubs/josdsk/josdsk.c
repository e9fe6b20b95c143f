/*
 * Stand-in for Windows, the host of the native library josdsk: a Linux JNI library that implements
 * the native methods of com._1c.chassis.os.desktop.WindowsDesktopService on plain files under the
 * folder named by the environment variable JOSDSK_ROOT.
 * - Known folders are the folders <root>/KnownFolders/<GUID>.
 * - A shell link is written as readable key=value lines in place of the binary .lnk format.
 * - HKEY_CLASSES_ROOT is the folder <root>/HKCR: a key a\b\c is the folder a/b/c, and each value is
 *   a file named by its attribute; the default (empty) attribute is the file DEFAULT_VALUE_FILE.
 * Errors are thrown as OsDesktopException with the messages of WindowsDesktopService's helpers.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define DEFAULT_VALUE_FILE "(Default)"

/* Throws OsDesktopException whose message is WindowsDesktopService.<helper>(error). */
static void throwError(JNIEnv *env, jclass cls, const char *helper, const char *error) {
	jmethodID method = (*env)->GetStaticMethodID(env, cls, helper, "(Ljava/lang/String;)Ljava/lang/String;");
	jstring message = (jstring) (*env)->CallStaticObjectMethod(env, cls, method, (*env)->NewStringUTF(env, error));
	jclass exceptionClass = (*env)->FindClass(env, "com/_1c/chassis/os/desktop/OsDesktopException");
	jmethodID constructor = (*env)->GetMethodID(env, exceptionClass, "<init>", "(Ljava/lang/String;)V");
	(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, exceptionClass, constructor, message));
}

/* Returns <root>/<part>/<sub> in a new buffer, with backslashes in sub turned into slashes, or NULL
 * with an exception thrown through helper when JOSDSK_ROOT is not set. */
static char *rootPath(JNIEnv *env, jclass cls, const char *helper, const char *part, const char *sub) {
	const char *root = getenv("JOSDSK_ROOT");
	if (root == NULL || *root == '\0') {
		throwError(env, cls, helper, "JOSDSK_ROOT is not set");
		return NULL;
	}
	size_t length = strlen(root) + strlen(part) + strlen(sub) + 3;
	char *path = malloc(length);
	snprintf(path, length, "%s/%s/%s", root, part, sub);
	for (char *c = path + strlen(root); *c; ++c) {
		if (*c == '\\') {
			*c = '/';
		}
	}
	return path;
}

/* Creates the folder and its missing parents, like mkdir -p. */
static int makeDirs(char *path) {
	for (char *c = path + 1; *c; ++c) {
		if (*c == '/') {
			*c = '\0';
			int failed = mkdir(path, 0755) != 0 && errno != EEXIST;
			*c = '/';
			if (failed) {
				return -1;
			}
		}
	}
	return mkdir(path, 0755) != 0 && errno != EEXIST ? -1 : 0;
}

/* Returns the value file of key and attribute in a new buffer, or NULL with an exception thrown. */
static char *valuePath(JNIEnv *env, jclass cls, const char *helper, jstring key, jstring attribute) {
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *a = (*env)->GetStringUTFChars(env, attribute, NULL);
	char *dir = rootPath(env, cls, helper, "HKCR", k);
	char *path = NULL;
	if (dir != NULL) {
		const char *name = *a ? a : DEFAULT_VALUE_FILE;
		size_t length = strlen(dir) + strlen(name) + 2;
		path = malloc(length);
		snprintf(path, length, "%s/%s", dir, name);
		free(dir);
	}
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, attribute, a);
	return path;
}

JNIEXPORT jstring JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_getKnownFolderPath0(
		JNIEnv *env, jclass cls, jlong most, jlong least) {
	char guid[37];
	unsigned long long m = (unsigned long long) most;
	unsigned long long l = (unsigned long long) least;
	snprintf(guid, sizeof(guid), "%08llX-%04llX-%04llX-%04llX-%012llX", m >> 32, (m >> 16) & 0xFFFF, m & 0xFFFF,
			l >> 48, l & 0xFFFFFFFFFFFFULL);
	char *path = rootPath(env, cls, "cannotGetKnownFolder", "KnownFolders", guid);
	if (path == NULL) {
		return NULL;
	}
	jstring result = (*env)->NewStringUTF(env, path);
	free(path);
	return result;
}

/* Writes "name=value" to the link file, an empty value for null. */
static void writeLine(JNIEnv *env, FILE *file, const char *name, jstring value) {
	const char *v = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : "";
	fprintf(file, "%s=%s\n", name, v);
	if (value != NULL) {
		(*env)->ReleaseStringUTFChars(env, value, v);
	}
}

JNIEXPORT void JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_createShortcut0(JNIEnv *env,
		jclass cls, jstring shortcutPath, jstring targetPath, jstring description, jstring args,
		jstring workingDirPath, jstring iconPath, jboolean openAsMinimized, jboolean runAsAdmin) {
	const char *path = (*env)->GetStringUTFChars(env, shortcutPath, NULL);
	FILE *file = fopen(path, "w");
	(*env)->ReleaseStringUTFChars(env, shortcutPath, path);
	if (file == NULL) {
		throwError(env, cls, "cannotSaveLink", strerror(errno));
		return;
	}
	writeLine(env, file, "Target", targetPath);
	writeLine(env, file, "Arguments", args);
	writeLine(env, file, "Description", description);
	writeLine(env, file, "WorkingDirectory", workingDirPath);
	writeLine(env, file, "IconLocation", iconPath);
	fprintf(file, "ShowMinimized=%s\n", openAsMinimized ? "true" : "false");
	fprintf(file, "RunAsAdministrator=%s\n", runAsAdmin ? "true" : "false");
	if (fclose(file) != 0) {
		throwError(env, cls, "cannotSaveLink", strerror(errno));
	}
}

JNIEXPORT void JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_setRegClassesRootValue0(JNIEnv *env,
		jclass cls, jstring key, jstring attribute, jstring value) {
	char *path = valuePath(env, cls, "nativeCannotCreateRegistryKey", key, attribute);
	if (path == NULL) {
		return;
	}
	char *slash = strrchr(path, '/');
	*slash = '\0';
	int failed = makeDirs(path);
	*slash = '/';
	if (failed) {
		throwError(env, cls, "nativeCannotCreateRegistryKey", strerror(errno));
		free(path);
		return;
	}
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	FILE *file = fopen(path, "w");
	free(path);
	int written = file != NULL && fputs(v, file) >= 0;
	if (file != NULL && fclose(file) != 0) {
		written = 0;
	}
	(*env)->ReleaseStringUTFChars(env, value, v);
	if (!written) {
		throwError(env, cls, "nativeCannotSetRegistryValue", strerror(errno));
	}
}

JNIEXPORT jstring JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_getRegClassesRootValue0(
		JNIEnv *env, jclass cls, jstring key, jstring attribute) {
	char *path = valuePath(env, cls, "nativeCannotOpenRegistryKey", key, attribute);
	if (path == NULL) {
		return NULL;
	}
	FILE *file = fopen(path, "r");
	free(path);
	if (file == NULL) {
		if (errno != ENOENT && errno != ENOTDIR) {
			throwError(env, cls, "nativeCannotReadRegistryValue", strerror(errno));
		}
		return NULL;
	}
	char *content = NULL;
	size_t size = 0;
	FILE *buffer = open_memstream(&content, &size);
	int c;
	while ((c = fgetc(file)) != EOF) {
		fputc(c, buffer);
	}
	fclose(file);
	fclose(buffer);
	jstring result = (*env)->NewStringUTF(env, content);
	free(content);
	return result;
}

JNIEXPORT void JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_deleteRegClassesRootKey0(JNIEnv *env,
		jclass cls, jstring key) {
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	char *path = rootPath(env, cls, "nativeCannotRemoveRegistryKey", "HKCR", k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (path == NULL) {
		return;
	}
	DIR *dir = opendir(path);
	if (dir == NULL) {
		if (errno != ENOENT) {
			throwError(env, cls, "nativeCannotRemoveRegistryKey", strerror(errno));
		}
		free(path);
		return;
	}
	/* The key's values go with it; subkeys must have been deleted first, as on Windows. */
	const char *error = NULL;
	struct dirent *entry;
	while (error == NULL && (entry = readdir(dir)) != NULL) {
		if (entry->d_type == DT_DIR && strcmp(entry->d_name, ".") != 0 && strcmp(entry->d_name, "..") != 0) {
			error = "the key has subkeys";
		}
	}
	rewinddir(dir);
	while (error == NULL && (entry = readdir(dir)) != NULL) {
		if (entry->d_type != DT_DIR && unlinkat(dirfd(dir), entry->d_name, 0) != 0) {
			error = strerror(errno);
		}
	}
	closedir(dir);
	if (error == NULL && rmdir(path) != 0) {
		error = strerror(errno);
	}
	if (error != NULL) {
		throwError(env, cls, "nativeCannotRemoveRegistryKey", error);
	}
	free(path);
}
