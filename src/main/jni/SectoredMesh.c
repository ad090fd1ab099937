/*
 * The native collision queries behind SectoredMesh: segments tested against the road's triangles,
 * looking only in the grid sectors that the segment's x/z box touches.
 */
#include <jni.h>
#include <math.h>

static jfieldID fVertexArrayFast, fTriNorms, fSectors, fCheckedTriFlags, fCurCheckFlag,
		fSectorsToCheck, fNumTriInds, fTriInds, fAbsPos, fAbsNatLen, fRadius;
static jmethodID mGetSectorRange, mSetExten;

JNIEXPORT void JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_InitIDs(JNIEnv *env, jclass cls)
{
	jclass sector = (*env)->FindClass(env, "com/alrarel/bbrallycore/Sector");
	jclass wheel = (*env)->FindClass(env, "com/alrarel/bbrallycore/SpringWheel");

	fVertexArrayFast = (*env)->GetFieldID(env, cls, "mVertexArrayFast", "[F");
	fTriNorms = (*env)->GetFieldID(env, cls, "mTriNorms", "[F");
	fSectors = (*env)->GetFieldID(env, cls, "mSectors", "[Lcom/alrarel/bbrallycore/Sector;");
	fCheckedTriFlags = (*env)->GetFieldID(env, cls, "mCheckedTriFlags", "[I");
	fCurCheckFlag = (*env)->GetFieldID(env, cls, "mCurCheckFlag", "I");
	fSectorsToCheck = (*env)->GetFieldID(env, cls, "mSectorsToCheck", "[I");
	mGetSectorRange = (*env)->GetMethodID(env, cls, "getSectorRange", "([F[F)V");

	fNumTriInds = (*env)->GetFieldID(env, sector, "mNumTriInds", "S");
	fTriInds = (*env)->GetFieldID(env, sector, "mTriInds", "[S");

	fAbsPos = (*env)->GetFieldID(env, wheel, "mAbsPos", "[F");
	fAbsNatLen = (*env)->GetFieldID(env, wheel, "mAbsNatLen", "[F");
	fRadius = (*env)->GetFieldID(env, wheel, "mRadius", "F");
	mSetExten = (*env)->GetMethodID(env, wheel, "setExten", "(F[F)V");
}

static float dot(const float *a, const float *b)
{
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

/* Side of p against the edge a->b, seen along the normal n. */
static float edge_side(const float *a, const float *b, const float *p, const float *n)
{
	float e[3] = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
	float q[3] = { p[0] - a[0], p[1] - a[1], p[2] - a[2] };
	float c[3] = { e[1] * q[2] - e[2] * q[1], e[2] * q[0] - e[0] * q[2], e[0] * q[1] - e[1] * q[0] };
	return dot(c, n);
}

/*
 * Finds where the segment a->b first crosses a triangle from its front side (a on or above its
 * plane, b below it) inside the triangle. Returns the triangle's number, or -1, with the fraction
 * along the segment in *t_out.
 */
static int find_crossing(JNIEnv *env, jobject mesh, const float *a, const float *b, float *t_out)
{
	float min_corner[4] = { fminf(a[0], b[0]), 0, fminf(a[2], b[2]), 1 };
	float range[4] = { fabsf(b[0] - a[0]), 0, fabsf(b[2] - a[2]), 1 };
	jfloatArray jmin = (*env)->NewFloatArray(env, 4), jrange = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, jmin, 0, 4, min_corner);
	(*env)->SetFloatArrayRegion(env, jrange, 0, 4, range);
	(*env)->CallVoidMethod(env, mesh, mGetSectorRange, jmin, jrange);
	(*env)->DeleteLocalRef(env, jmin);
	(*env)->DeleteLocalRef(env, jrange);

	jint to_check[4];
	(*env)->GetIntArrayRegion(env, (*env)->GetObjectField(env, mesh, fSectorsToCheck), 0, 4, to_check);
	jint flag = (*env)->GetIntField(env, mesh, fCurCheckFlag) + 1;
	(*env)->SetIntField(env, mesh, fCurCheckFlag, flag);

	jobjectArray sectors = (*env)->GetObjectField(env, mesh, fSectors);
	jintArray jflags = (*env)->GetObjectField(env, mesh, fCheckedTriFlags);
	jfloatArray jverts = (*env)->GetObjectField(env, mesh, fVertexArrayFast);
	jfloatArray jnorms = (*env)->GetObjectField(env, mesh, fTriNorms);
	if (sectors == NULL || jflags == NULL || jverts == NULL || jnorms == NULL)
		return -1;
	jint *flags = (*env)->GetIntArrayElements(env, jflags, NULL);
	jfloat *verts = (*env)->GetFloatArrayElements(env, jverts, NULL);
	jfloat *norms = (*env)->GetFloatArrayElements(env, jnorms, NULL);

	int best = -1;
	float best_t = 2.0f;
	float d[3] = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
	for (int s = 0; s < 4; s++) {
		if (to_check[s] < 0)
			continue;
		jobject sector = (*env)->GetObjectArrayElement(env, sectors, to_check[s]);
		if (sector == NULL)
			continue;
		jshort count = (*env)->GetShortField(env, sector, fNumTriInds);
		jshortArray jinds = (*env)->GetObjectField(env, sector, fTriInds);
		jshort *inds = (*env)->GetShortArrayElements(env, jinds, NULL);
		for (int k = 0; k < count; k++) {
			int tri = inds[k] & 0xffff;
			if (flags[tri] == flag)
				continue;
			flags[tri] = flag;
			const float *v = verts + tri * 9, *n = norms + tri * 3;
			float q[3] = { a[0] - v[0], a[1] - v[1], a[2] - v[2] };
			float da = dot(q, n), db = da + dot(d, n);
			if (da < 0 || db >= 0)
				continue;
			float t = da / (da - db);
			if (t >= best_t)
				continue;
			float p[3] = { a[0] + d[0] * t, a[1] + d[1] * t, a[2] + d[2] * t };
			float s0 = edge_side(v, v + 3, p, n), s1 = edge_side(v + 3, v + 6, p, n),
					s2 = edge_side(v + 6, v, p, n);
			if ((s0 >= 0 && s1 >= 0 && s2 >= 0) || (s0 <= 0 && s1 <= 0 && s2 <= 0)) {
				best = tri;
				best_t = t;
			}
		}
		(*env)->ReleaseShortArrayElements(env, jinds, inds, JNI_ABORT);
		(*env)->DeleteLocalRef(env, jinds);
		(*env)->DeleteLocalRef(env, sector);
	}
	(*env)->ReleaseIntArrayElements(env, jflags, flags, 0);
	(*env)->ReleaseFloatArrayElements(env, jverts, verts, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, jnorms, norms, JNI_ABORT);
	*t_out = best_t;
	return best;
}

static void get_normal(JNIEnv *env, jobject mesh, int tri, float *n)
{
	(*env)->GetFloatArrayRegion(env, (*env)->GetObjectField(env, mesh, fTriNorms), tri * 3, 3, n);
	n[3] = 1;
}

static void put4(JNIEnv *env, jfloatArray out, float x, float y, float z)
{
	float v[4] = { x, y, z, 1 };
	(*env)->SetFloatArrayRegion(env, out, 0, 4, v);
}

JNIEXPORT jint JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_CheckCollPtNative(JNIEnv *env,
		jobject mesh, jfloatArray start, jfloatArray end, jfloatArray out0, jfloatArray out1,
		jfloatArray out2, jfloatArray out3)
{
	float a[3], b[3], n[4], t;
	(*env)->GetFloatArrayRegion(env, start, 0, 3, a);
	(*env)->GetFloatArrayRegion(env, end, 0, 3, b);
	int tri = find_crossing(env, mesh, a, b, &t);
	if (tri < 0)
		return 0;
	get_normal(env, mesh, tri, n);
	float c[3] = { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t };
	(*env)->SetFloatArrayRegion(env, out0, 0, 4, n);
	put4(env, out1, b[0] - a[0], b[1] - a[1], b[2] - a[2]);
	put4(env, out2, b[0] - c[0], b[1] - c[1], b[2] - c[2]);
	put4(env, out3, c[0], c[1], c[2]);
	return 1;
}

JNIEXPORT void JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_CheckPointVerticalNative(JNIEnv *env,
		jobject mesh, jfloatArray low, jfloatArray high, jint offset)
{
	float a[3], b[3], t;
	(*env)->GetFloatArrayRegion(env, high, offset, 3, a);
	(*env)->GetFloatArrayRegion(env, low, offset, 3, b);
	if (find_crossing(env, mesh, a, b, &t) < 0)
		return;
	float y = a[1] + (b[1] - a[1]) * t;
	(*env)->SetFloatArrayRegion(env, low, offset + 1, 1, &y);
}

JNIEXPORT jint JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_CheckSpringWheelNative(JNIEnv *env,
		jobject mesh, jobject wheel, jfloatArray up)
{
	float a[3], nat[3], u[3], t, n[4];
	(*env)->GetFloatArrayRegion(env, (*env)->GetObjectField(env, wheel, fAbsPos), 0, 3, a);
	(*env)->GetFloatArrayRegion(env, (*env)->GetObjectField(env, wheel, fAbsNatLen), 0, 3, nat);
	(*env)->GetFloatArrayRegion(env, up, 0, 3, u);
	float r = (*env)->GetFloatField(env, wheel, fRadius);
	float b[3] = { a[0] + nat[0] - u[0] * r, a[1] + nat[1] - u[1] * r, a[2] + nat[2] - u[2] * r };
	int tri = find_crossing(env, mesh, a, b, &t);
	if (tri < 0)
		return 0;
	float seg[3] = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
	float len = sqrtf(dot(seg, seg));
	float e = (len - t * len) / sqrtf(dot(nat, nat));
	e = e < 0 ? 0 : (e > 1 ? 1 : e);
	get_normal(env, mesh, tri, n);
	jfloatArray jn = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, jn, 0, 4, n);
	(*env)->CallVoidMethod(env, wheel, mSetExten, e, jn);
	(*env)->DeleteLocalRef(env, jn);
	return 1;
}
