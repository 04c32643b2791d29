/*
 * Stand-in for the native library "dalvero" loaded by crypto/DalveRoNative.java (the maker's
 * binary can't be had). It encrypts text with a small keyed stream cipher whose key it shares
 * with the validation server stand-in (stubs/server, ValidationServer.java): a random 12-byte
 * nonce, then a SplitMix64 keystream seeded with the FNV-1a hash of key and nonce, XORed into
 * the UTF-8 bytes of the text. The encrypted text is Base64 of nonce followed by ciphertext.
 * This is a stand-in, not security.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

#define NONCE_SIZE 12

/* Shared with the validation server stand-in. */
static const char KEY[] = "dalvero-stand-in-shared-key";

static const char BASE64_ALPHABET[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static volatile int initialized = 0;

/* A growing byte buffer. */
typedef struct {
    unsigned char *data;
    size_t length;
    size_t capacity;
} Buffer;

static void buffer_append(Buffer *buffer, const void *bytes, size_t count) {
    if (buffer->length + count > buffer->capacity) {
        buffer->capacity = (buffer->length + count) * 2 + 64;
        buffer->data = realloc(buffer->data, buffer->capacity);
        if (buffer->data == NULL) {
            abort();
        }
    }
    memcpy(buffer->data + buffer->length, bytes, count);
    buffer->length += count;
}

static uint64_t fnv1a(uint64_t hash, const unsigned char *bytes, size_t count) {
    for (size_t i = 0; i < count; i++) {
        hash ^= bytes[i];
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

/* XORs the keystream for this nonce into data; applying it twice gives the data back. */
static void apply_keystream(const unsigned char *nonce, unsigned char *data, size_t count) {
    uint64_t state = fnv1a(0xcbf29ce484222325ULL, (const unsigned char *) KEY, sizeof KEY - 1);
    state = fnv1a(state, nonce, NONCE_SIZE);
    uint64_t block = 0;
    for (size_t i = 0; i < count; i++) {
        if (i % 8 == 0) {
            state += 0x9e3779b97f4a7c15ULL;
            block = state;
            block = (block ^ (block >> 30)) * 0xbf58476d1ce4e5b9ULL;
            block = (block ^ (block >> 27)) * 0x94d049bb133111ebULL;
            block ^= block >> 31;
        }
        data[i] ^= (unsigned char) (block >> (8 * (i % 8)));
    }
}

static char *base64_encode(const unsigned char *bytes, size_t count) {
    char *text = malloc((count + 2) / 3 * 4 + 1);
    if (text == NULL) {
        abort();
    }
    size_t out = 0;
    for (size_t i = 0; i < count; i += 3) {
        uint32_t group = (uint32_t) bytes[i] << 16;
        if (i + 1 < count) group |= (uint32_t) bytes[i + 1] << 8;
        if (i + 2 < count) group |= bytes[i + 2];
        text[out++] = BASE64_ALPHABET[(group >> 18) & 63];
        text[out++] = BASE64_ALPHABET[(group >> 12) & 63];
        text[out++] = i + 1 < count ? BASE64_ALPHABET[(group >> 6) & 63] : '=';
        text[out++] = i + 2 < count ? BASE64_ALPHABET[group & 63] : '=';
    }
    text[out] = '\0';
    return text;
}

/* Decodes padded Base64 into buffer; returns 0 when the text is not Base64. */
static int base64_decode(const char *text, Buffer *buffer) {
    size_t length = strlen(text);
    if (length % 4 != 0) {
        return 0;
    }
    for (size_t i = 0; i < length; i += 4) {
        uint32_t group = 0;
        int padding = 0;
        for (int j = 0; j < 4; j++) {
            char c = text[i + j];
            const char *found = c == '\0' ? NULL : strchr(BASE64_ALPHABET, c);
            if (c == '=' && i + 4 == length && (j == 3 || (j == 2 && text[i + 3] == '='))) {
                padding++;
            } else if (found == NULL || padding > 0) {
                return 0;
            }
            group = group << 6 | (found == NULL ? 0 : (uint32_t) (found - BASE64_ALPHABET));
        }
        unsigned char bytes[3] = {group >> 16, group >> 8, group};
        buffer_append(buffer, bytes, 3 - padding);
    }
    return 1;
}

/* The UTF-8 bytes of a Java string, through String.getBytes("UTF-8"). */
static jbyteArray utf8_bytes(JNIEnv *env, jstring text) {
    jclass string_class = (*env)->GetObjectClass(env, text);
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    return (*env)->CallObjectMethod(env, text, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Encrypts bytes and returns the Base64 text as a Java string, or NULL after throwing. */
static jstring encrypt_bytes(JNIEnv *env, const unsigned char *bytes, size_t count) {
    if (!initialized) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "dalvero not initialized");
        return NULL;
    }
    Buffer sealed = {0};
    unsigned char nonce[NONCE_SIZE];
    if (getrandom(nonce, NONCE_SIZE, 0) != NONCE_SIZE) {
        abort();
    }
    buffer_append(&sealed, nonce, NONCE_SIZE);
    buffer_append(&sealed, bytes, count);
    apply_keystream(nonce, sealed.data + NONCE_SIZE, count);
    char *text = base64_encode(sealed.data, sealed.length);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    free(sealed.data);
    return result;
}

/* Appends a Java string as a JSON string value (or null), escaping quote, backslash and controls. */
static void append_json_string(JNIEnv *env, Buffer *json, jstring text) {
    if (text == NULL) {
        buffer_append(json, "null", 4);
        return;
    }
    jbyteArray array = utf8_bytes(env, text);
    jsize count = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    buffer_append(json, "\"", 1);
    for (jsize i = 0; i < count; i++) {
        unsigned char c = (unsigned char) bytes[i];
        if (c == '"' || c == '\\') {
            char escaped[2] = {'\\', (char) c};
            buffer_append(json, escaped, 2);
        } else if (c < 0x20) {
            char escaped[7];
            static const char HEX[] = "0123456789abcdef";
            memcpy(escaped, "\\u00", 4);
            escaped[4] = HEX[c >> 4];
            escaped[5] = HEX[c & 15];
            buffer_append(json, escaped, 6);
        } else {
            buffer_append(json, &c, 1);
        }
    }
    buffer_append(json, "\"", 1);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL
Java_br_com_dalvero_biometricfacevalidator_crypto_DalveRoNative_initialize(JNIEnv *env, jclass type) {
    initialized = 1;
}

JNIEXPORT void JNICALL
Java_br_com_dalvero_biometricfacevalidator_crypto_DalveRoNative_cleanup(JNIEnv *env, jclass type) {
    initialized = 0;
}

JNIEXPORT jstring JNICALL
Java_br_com_dalvero_biometricfacevalidator_crypto_DalveRoNative_encrypt(JNIEnv *env, jclass type,
        jstring plaintext) {
    if (plaintext == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "plaintext");
        return NULL;
    }
    jbyteArray array = utf8_bytes(env, plaintext);
    jsize count = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    jstring result = encrypt_bytes(env, (const unsigned char *) bytes, (size_t) count);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return result;
}

/* Returns the plaintext, or null when the text is not something encrypt() produced. */
JNIEXPORT jstring JNICALL
Java_br_com_dalvero_biometricfacevalidator_crypto_DalveRoNative_decrypt(JNIEnv *env, jclass type,
        jstring ciphertext) {
    if (ciphertext == NULL) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, ciphertext, NULL);
    Buffer sealed = {0};
    int decoded = base64_decode(text, &sealed);
    (*env)->ReleaseStringUTFChars(env, ciphertext, text);
    if (!decoded || sealed.length < NONCE_SIZE) {
        free(sealed.data);
        return NULL;
    }
    size_t count = sealed.length - NONCE_SIZE;
    apply_keystream(sealed.data, sealed.data + NONCE_SIZE, count);
    jbyteArray array = (*env)->NewByteArray(env, (jsize) count);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) count, (const jbyte *) sealed.data + NONCE_SIZE);
    free(sealed.data);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID constructor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string_class, constructor, array, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Encrypts a JSON object of the arguments, named as the server expects them. */
JNIEXPORT jstring JNICALL
Java_br_com_dalvero_biometricfacevalidator_crypto_DalveRoNative_generateAuthPayload(JNIEnv *env,
        jclass type, jstring package_id, jstring uuid, jstring validation_mode, jstring document,
        jstring dob, jstring device_id, jstring sdk_version, jstring so, jstring so_version,
        jstring ip_address) {
    static const char *NAMES[] = {"packageID", "uuid", "validationMode", "cpf", "dob",
            "dispositivo", "sdkVersion", "so", "soVersion", "ipAddress"};
    jstring values[] = {package_id, uuid, validation_mode, document, dob, device_id, sdk_version,
            so, so_version, ip_address};
    Buffer json = {0};
    buffer_append(&json, "{", 1);
    for (int i = 0; i < 10; i++) {
        if (i > 0) {
            buffer_append(&json, ",", 1);
        }
        buffer_append(&json, "\"", 1);
        buffer_append(&json, NAMES[i], strlen(NAMES[i]));
        buffer_append(&json, "\":", 2);
        append_json_string(env, &json, values[i]);
    }
    buffer_append(&json, "}", 1);
    jstring result = encrypt_bytes(env, json.data, json.length);
    free(json.data);
    return result;
}
