/*
 * Stand-in for the native tag library (libtag) behind com.baidu.music.audiotag.MediaDecoder.
 * The original cannot be had; this stand-in hands on to TagLib's C API: decodeFile reads the
 * title, artist, album, track number and bitrate of the file at MusicFile.path into the
 * MusicFile, writeTrck writes a track number into the file's tag.
 */
#include <jni.h>
#include <string.h>
#include <taglib/tag_c.h>

/* A Java String from UTF-8 bytes (TagLib's strings), or NULL for an empty one. */
static jstring newUtf8String(JNIEnv *env, const char *s)
{
    jsize len;
    jbyteArray bytes;
    jclass stringClass;
    jmethodID ctor;
    jstring charset, result;

    if (s == NULL || s[0] == '\0') {
        return NULL;
    }
    len = (jsize) strlen(s);
    bytes = (*env)->NewByteArray(env, len);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) s);
    stringClass = (*env)->FindClass(env, "java/lang/String");
    ctor = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    result = (jstring) (*env)->NewObject(env, stringClass, ctor, bytes, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, stringClass);
    return result;
}

static void setStringField(JNIEnv *env, jobject mf, jclass cls, const char *name, const char *value)
{
    jstring s = newUtf8String(env, value);
    if (s != NULL) {
        (*env)->SetObjectField(env, mf, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), s);
        (*env)->DeleteLocalRef(env, s);
    }
}

/* Opens the file at mf.path, or returns NULL (with no exception pending unless path is null). */
static TagLib_File *openFile(JNIEnv *env, jobject mf, jclass cls)
{
    jstring path;
    const char *cpath;
    TagLib_File *file;

    if (mf == NULL) {
        return NULL;
    }
    path = (jstring) (*env)->GetObjectField(env, mf, (*env)->GetFieldID(env, cls, "path", "Ljava/lang/String;"));
    if (path == NULL) {
        return NULL;
    }
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return NULL;
    }
    file = taglib_file_new(cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (file != NULL && !taglib_file_is_valid(file)) {
        taglib_file_free(file);
        file = NULL;
    }
    return file;
}

JNIEXPORT void JNICALL Java_com_baidu_music_audiotag_MediaDecoder_decodeFile(JNIEnv *env, jobject thiz, jobject mf)
{
    jclass cls;
    TagLib_File *file;
    TagLib_Tag *tag;
    const TagLib_AudioProperties *props;

    if (mf == NULL) {
        return;
    }
    cls = (*env)->GetObjectClass(env, mf);
    taglib_set_strings_unicode(1);
    file = openFile(env, mf, cls);
    if (file == NULL) {
        return;
    }
    tag = taglib_file_tag(file);
    if (tag != NULL) {
        setStringField(env, mf, cls, "title", taglib_tag_title(tag));
        setStringField(env, mf, cls, "artist", taglib_tag_artist(tag));
        setStringField(env, mf, cls, "album", taglib_tag_album(tag));
        (*env)->SetIntField(env, mf, (*env)->GetFieldID(env, cls, "track", "I"), (jint) taglib_tag_track(tag));
        taglib_tag_free_strings();
    }
    props = taglib_file_audioproperties(file);
    if (props != NULL) {
        (*env)->SetIntField(env, mf, (*env)->GetFieldID(env, cls, "bitrate", "I"),
                taglib_audioproperties_bitrate(props));
    }
    taglib_file_free(file);
}

JNIEXPORT void JNICALL Java_com_baidu_music_audiotag_MediaDecoder_writeTrck(JNIEnv *env, jobject thiz, jobject mf, jint value)
{
    jclass cls;
    TagLib_File *file;
    TagLib_Tag *tag;

    if (mf == NULL) {
        return;
    }
    cls = (*env)->GetObjectClass(env, mf);
    file = openFile(env, mf, cls);
    if (file == NULL) {
        return;
    }
    tag = taglib_file_tag(file);
    if (tag != NULL && value >= 0) {
        taglib_tag_set_track(tag, (unsigned int) value);
        taglib_file_save(file);
    }
    taglib_file_free(file);
}
