/*
 * Native helpers of net.meldemex.lib.openvpn.PingUtils: the obscure encoding used on obscured
 * (FUDP, FTCP) ports and the DNS wrapping used on DNS ports.
 *
 * obscureOut puts a few zero bytes before the packet and XORs every byte with the key's UTF-8
 * bytes in turn; obscureIn XORs back from index 0, and PingUtils.decodeResponse then drops the
 * leading zeros. encodeDns carries a packet as the name of a DNS TXT query; decodeDns returns the
 * first TXT answer of a DNS response. Every input is bounds-checked; malformed input gives an
 * empty array, never NULL (NULL only comes back when the JVM is out of memory).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define DNS_HEADER_LEN 12
#define DNS_MAX_LABEL 63
#define DNS_TYPE_TXT 16
#define DNS_CLASS_IN 1

/* Padding before an obscured packet: 1 to MAX_PADDING zero bytes, chosen at random. */
#define MAX_PADDING 8

static int seeded = 0;

static int next_random(void) {
	if (!seeded) {
		srand((unsigned) time(NULL) ^ ((unsigned) getpid() << 16));
		seeded = 1;
	}
	return rand();
}

/* Copies a Java byte[] into a malloc'd buffer; *len gets its length. NULL arrays give length 0. */
static unsigned char *copy_in(JNIEnv *env, jbyteArray array, jsize *len) {
	*len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	unsigned char *buf = malloc(*len > 0 ? (size_t) *len : 1);
	if (buf != NULL && *len > 0)
		(*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
	return buf;
}

/* Makes a new Java byte[] from len bytes of buf (len 0 gives an empty array). */
static jbyteArray copy_out(JNIEnv *env, const unsigned char *buf, jsize len) {
	jbyteArray result = (*env)->NewByteArray(env, len);
	if (result != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) buf);
	return result;
}

/*
 * The key as UTF-8 bytes, taken from String.getBytes("UTF-8") so it matches the Java side
 * exactly (GetStringUTFChars would give modified UTF-8). *len is 0 for a NULL key.
 */
static jbyteArray key_bytes(JNIEnv *env, jstring key, jsize *len) {
	*len = 0;
	if (key == NULL)
		return NULL;
	jclass stringClass = (*env)->GetObjectClass(env, key);
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	if (getBytes == NULL || charset == NULL)
		return NULL;
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, key, getBytes, charset);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	*len = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
	return bytes;
}

/* XORs len bytes of buf with the key bytes, cycling the key from its first byte. */
static void xor_with_key(unsigned char *buf, jsize len, const unsigned char *key, jsize keyLen) {
	if (keyLen <= 0)
		return; // an empty key leaves the data as it is
	for (jsize i = 0; i < len; i++)
		buf[i] ^= key[i % keyLen];
}

/*
 * Shared by obscureIn and obscureOut: padding zero bytes go before the data, then the whole
 * buffer is XORed with the key.
 */
static jbyteArray obscure(JNIEnv *env, jbyteArray data, jstring key, int padding) {
	jsize dataLen;
	unsigned char *in = copy_in(env, data, &dataLen);
	if (in == NULL)
		return (*env)->NewByteArray(env, 0);

	jsize outLen = dataLen + padding;
	unsigned char *out = calloc((size_t) outLen + 1, 1);
	if (out == NULL) {
		free(in);
		return (*env)->NewByteArray(env, 0);
	}
	memcpy(out + padding, in, (size_t) dataLen);
	free(in);

	jsize keyLen;
	jbyteArray keyArray = key_bytes(env, key, &keyLen);
	if ((*env)->ExceptionCheck(env)) {
		free(out);
		return NULL;
	}
	unsigned char *keyBuf = copy_in(env, keyArray, &keyLen);
	if (keyBuf != NULL) {
		xor_with_key(out, outLen, keyBuf, keyLen);
		free(keyBuf);
	}

	jbyteArray result = copy_out(env, out, outLen);
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL
Java_net_meldemex_lib_openvpn_PingUtils_obscureOut(JNIEnv *env, jclass clazz, jbyteArray data, jstring key) {
	int padding = 1 + next_random() % MAX_PADDING;
	return obscure(env, data, key, padding);
}

JNIEXPORT jbyteArray JNICALL
Java_net_meldemex_lib_openvpn_PingUtils_obscureIn(JNIEnv *env, jclass clazz, jbyteArray data, jstring key) {
	// The caller strips the leading zeros that were the padding.
	return obscure(env, data, key, 0);
}

/*
 * Builds a DNS query: a 12-byte header (random id, standard query with recursion desired,
 * QDCOUNT 1), one question whose name carries the packet as raw label data in labels of at most
 * 63 bytes, ended by the zero label, then type TXT and class IN. Names longer than the 255 bytes
 * DNS allows are not refused; the ping packets are far shorter.
 */
JNIEXPORT jbyteArray JNICALL
Java_net_meldemex_lib_openvpn_PingUtils_encodeDns(JNIEnv *env, jclass clazz, jbyteArray array) {
	jsize dataLen;
	unsigned char *data = copy_in(env, array, &dataLen);
	if (data == NULL)
		return (*env)->NewByteArray(env, 0);

	jsize labels = (dataLen + DNS_MAX_LABEL - 1) / DNS_MAX_LABEL;
	// header + one length byte per label + data + zero label + type + class
	jsize outLen = DNS_HEADER_LEN + labels + dataLen + 1 + 4;
	unsigned char *out = calloc((size_t) outLen, 1);
	if (out == NULL) {
		free(data);
		return (*env)->NewByteArray(env, 0);
	}

	int id = next_random() & 0xFFFF;
	out[0] = (unsigned char) (id >> 8);
	out[1] = (unsigned char) id;
	out[2] = 0x01; // QR 0, opcode 0 (standard query), RD 1
	out[3] = 0x00;
	out[5] = 1; // QDCOUNT 1; ANCOUNT, NSCOUNT and ARCOUNT stay 0

	jsize pos = DNS_HEADER_LEN;
	for (jsize done = 0; done < dataLen; done += DNS_MAX_LABEL) {
		jsize chunk = dataLen - done < DNS_MAX_LABEL ? dataLen - done : DNS_MAX_LABEL;
		out[pos++] = (unsigned char) chunk;
		memcpy(out + pos, data + done, (size_t) chunk);
		pos += chunk;
	}
	out[pos++] = 0; // end of name
	out[pos++] = 0;
	out[pos++] = DNS_TYPE_TXT;
	out[pos++] = 0;
	out[pos++] = DNS_CLASS_IN;
	free(data);

	jbyteArray result = copy_out(env, out, pos);
	free(out);
	return result;
}

/*
 * Moves past a name at *pos: labels up to the zero label, or up to a compression pointer (two
 * bytes, 0xC0 and up), which ends the name where it stands. Returns 0 if the name runs past len
 * or uses the reserved label types 0x40 and 0x80.
 */
static int skip_name(const unsigned char *buf, jsize len, jsize *pos) {
	jsize p = *pos;
	while (1) {
		if (p >= len)
			return 0;
		unsigned char b = buf[p];
		if (b == 0) {
			p += 1;
			break;
		}
		if ((b & 0xC0) == 0xC0) {
			if (p + 2 > len)
				return 0;
			p += 2;
			break;
		}
		if ((b & 0xC0) != 0)
			return 0;
		p += 1 + b;
	}
	*pos = p;
	return 1;
}

static int read_u16(const unsigned char *buf, jsize len, jsize pos) {
	if (pos + 2 > len)
		return -1;
	return (buf[pos] << 8) | buf[pos + 1];
}

/*
 * Returns the data of the first TXT answer of a DNS response: its character-strings (each a
 * length byte and that many bytes) put together. The questions are skipped, and answers of other
 * types are passed over. Gives an empty array when the response is malformed or has no TXT
 * answer.
 */
JNIEXPORT jbyteArray JNICALL
Java_net_meldemex_lib_openvpn_PingUtils_decodeDns(JNIEnv *env, jclass clazz, jbyteArray response) {
	jsize len;
	unsigned char *buf = copy_in(env, response, &len);
	if (buf == NULL)
		return (*env)->NewByteArray(env, 0);

	jbyteArray result = NULL;
	int qdCount = read_u16(buf, len, 4);
	int anCount = read_u16(buf, len, 6);
	jsize pos = DNS_HEADER_LEN;
	if (len < DNS_HEADER_LEN)
		goto empty;

	// questions: a name, then type and class
	for (int i = 0; i < qdCount; i++) {
		if (!skip_name(buf, len, &pos) || pos + 4 > len)
			goto empty;
		pos += 4;
	}

	// answers: a name, type, class, 4-byte TTL, RDLENGTH and RDATA
	for (int i = 0; i < anCount; i++) {
		if (!skip_name(buf, len, &pos))
			goto empty;
		int type = read_u16(buf, len, pos);
		int rdLength = read_u16(buf, len, pos + 8);
		if (type < 0 || rdLength < 0)
			goto empty;
		jsize rdStart = pos + 10;
		jsize rdEnd = rdStart + rdLength;
		if (rdEnd > len)
			goto empty;
		if (type != DNS_TYPE_TXT) {
			pos = rdEnd;
			continue;
		}

		// The strings are packed down in place: the data never grows, so it fits.
		jsize outLen = 0;
		jsize p = rdStart;
		while (p < rdEnd) {
			jsize stringLen = buf[p];
			if (p + 1 + stringLen > rdEnd)
				goto empty;
			memmove(buf + outLen, buf + p + 1, (size_t) stringLen);
			outLen += stringLen;
			p += 1 + stringLen;
		}
		result = copy_out(env, buf, outLen);
		free(buf);
		return result;
	}

empty:
	free(buf);
	return (*env)->NewByteArray(env, 0);
}
