/*
 * placeface: the native part of Androquirk. Buffers hold ARGB_8888 pixels as
 * Bitmap.copyPixelsToBuffer writes them: bytes R, G, B, A.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* a hole pixel: the template with its face hole is (nearly) transparent there */
#define HOLE_ALPHA 128

typedef struct {
	double sum[3];
	double sum_sq[3];
	long count;
} Stats;

static int int_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void add_pixel(Stats *s, const unsigned char *px)
{
	for (int c = 0; c < 3; c++) {
		s->sum[c] += px[c];
		s->sum_sq[c] += (double) px[c] * px[c];
	}
	s->count++;
}

static double mean(const Stats *s, int c)
{
	return s->sum[c] / s->count;
}

static double spread(const Stats *s, int c)
{
	double m = mean(s, c);
	double var = s->sum_sq[c] / s->count - m * m;
	return var > 0 ? sqrt(var) : 0;
}

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

/*
 * Colour-matches the face to the template: per colour channel, the face's pixels are shifted and
 * scaled so that their mean and spread inside the face box match the template's inside the hole.
 * Only the face buffer changes; alpha stays.
 */
JNIEXPORT void JNICALL Java_com_prirevia_androquirk_Androquirk_bridge_1colormatch_1merge_1images(
	JNIEnv *env, jclass cls, jobject original_buffer, jobject result_buffer,
	jint original_width, jint original_height,
	jobject face_buffer, jint face_width, jint face_height, jobject mergedata)
{
	const unsigned char *original = (*env)->GetDirectBufferAddress(env, original_buffer);
	const unsigned char *result = (*env)->GetDirectBufferAddress(env, result_buffer);
	unsigned char *face = (*env)->GetDirectBufferAddress(env, face_buffer);
	Stats hole = {{0}, {0}, 0}, skin = {{0}, {0}, 0};

	int x0 = clamp(int_field(env, mergedata, "bounding_box_TL_x"), 0, original_width - 1);
	int y0 = clamp(int_field(env, mergedata, "bounding_box_TL_y"), 0, original_height - 1);
	int x1 = clamp(int_field(env, mergedata, "bounding_box_BR_x"), 0, original_width - 1);
	int y1 = clamp(int_field(env, mergedata, "bounding_box_BR_y"), 0, original_height - 1);
	for (int y = y0; y <= y1; y++)
		for (int x = x0; x <= x1; x++) {
			long i = 4L * ((long) y * original_width + x);
			if (result[i + 3] < HOLE_ALPHA)
				add_pixel(&hole, original + i);
		}

	int fx0 = clamp(int_field(env, mergedata, "face_bb_left"), 0, face_width - 1);
	int fy0 = clamp(int_field(env, mergedata, "face_bb_top"), 0, face_height - 1);
	int fx1 = clamp(int_field(env, mergedata, "face_bb_right"), 0, face_width - 1);
	int fy1 = clamp(int_field(env, mergedata, "face_bb_bottom"), 0, face_height - 1);
	for (int y = fy0; y <= fy1; y++)
		for (int x = fx0; x <= fx1; x++)
			add_pixel(&skin, face + 4L * ((long) y * face_width + x));

	if (hole.count == 0 || skin.count == 0)
		return;

	for (int c = 0; c < 3; c++) {
		double face_spread = spread(&skin, c);
		double gain = face_spread > 0 ? spread(&hole, c) / face_spread : 1.0;
		double face_mean = mean(&skin, c), hole_mean = mean(&hole, c);
		for (long i = 0; i < (long) face_width * face_height; i++) {
			unsigned char *px = face + 4 * i;
			px[c] = (unsigned char) clamp((int) lround((px[c] - face_mean) * gain + hole_mean), 0, 255);
		}
	}
}

JNIEXPORT jobject JNICALL Java_com_prirevia_androquirk_Androquirk_alloc_1native(JNIEnv *env, jclass cls, jlong size)
{
	void *memory = malloc(size);
	return memory ? (*env)->NewDirectByteBuffer(env, memory, size) : NULL;
}

JNIEXPORT void JNICALL Java_com_prirevia_androquirk_Androquirk_free_1native(JNIEnv *env, jclass cls, jobject bb)
{
	free((*env)->GetDirectBufferAddress(env, bb));
}
