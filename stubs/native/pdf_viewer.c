/*
 * Stand-in for the reader's native library "pdf_viewer" (com.melvarex.viewer.core.PDFCore), which
 * cannot be had. It hands the work on to Debian's poppler-glib: open (with a password), count pages,
 * go to a page, measure it, render a patch with cairo into the Java Bitmap (through
 * Bitmap.setPixels, since only Java calls work under Robolectric), search text and list links.
 * Page units are PDF points, origin top-left. The document of each PDFCore lives in a struct whose
 * address is the Java field "globals"; a cookie is a flag that abortCookie raises to skip renders.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <poppler.h>
#include <cairo.h>

typedef struct {
    char *uri;
    PopplerDocument *document;   /* NULL until a password opens an encrypted file */
    gboolean needsPassword;
    PopplerPage *currentPage;
} Globals;

static Globals *get_globals(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "globals", "J");
    return (Globals *) (intptr_t) (*env)->GetLongField(env, thiz, field);
}

static PopplerPage *get_page(Globals *globals, int pageNumber) {
    if (globals == NULL || globals->document == NULL) return NULL;
    int count = poppler_document_get_n_pages(globals->document);
    if (count == 0) return NULL;
    if (pageNumber < 0) pageNumber = 0;
    if (pageNumber > count - 1) pageNumber = count - 1;
    return poppler_document_get_page(globals->document, pageNumber);
}

JNIEXPORT jlong JNICALL Java_com_melvarex_viewer_core_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring filename) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    char *uri = g_filename_to_uri(path, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (uri == NULL) return 0;

    GError *error = NULL;
    PopplerDocument *document = poppler_document_new_from_file(uri, NULL, &error);
    gboolean encrypted = document == NULL && g_error_matches(error, POPPLER_ERROR, POPPLER_ERROR_ENCRYPTED);
    g_clear_error(&error);
    if (document == NULL && !encrypted) {
        g_free(uri);
        return 0;
    }
    Globals *globals = calloc(1, sizeof(Globals));
    globals->uri = uri;
    globals->document = document;
    globals->needsPassword = encrypted;
    return (jlong) (intptr_t) globals;
}

JNIEXPORT jboolean JNICALL Java_com_melvarex_viewer_core_PDFCore_needsPasswordInternal(JNIEnv *env, jobject thiz) {
    Globals *globals = get_globals(env, thiz);
    return globals != NULL && globals->needsPassword;
}

JNIEXPORT jboolean JNICALL Java_com_melvarex_viewer_core_PDFCore_authenticatePasswordInternal(JNIEnv *env, jobject thiz,
        jstring password) {
    Globals *globals = get_globals(env, thiz);
    if (globals == NULL) return JNI_FALSE;
    if (globals->document != NULL) return JNI_TRUE;
    const char *chars = password ? (*env)->GetStringUTFChars(env, password, NULL) : "";
    globals->document = poppler_document_new_from_file(globals->uri, chars, NULL);
    if (password) (*env)->ReleaseStringUTFChars(env, password, chars);
    return globals->document != NULL;
}

JNIEXPORT jint JNICALL Java_com_melvarex_viewer_core_PDFCore_countPagesInternal(JNIEnv *env, jobject thiz) {
    Globals *globals = get_globals(env, thiz);
    if (globals == NULL || globals->document == NULL) return 0;
    return poppler_document_get_n_pages(globals->document);
}

JNIEXPORT void JNICALL Java_com_melvarex_viewer_core_PDFCore_gotoPageInternal(JNIEnv *env, jobject thiz, jint page) {
    Globals *globals = get_globals(env, thiz);
    PopplerPage *newPage = get_page(globals, page);
    if (newPage == NULL) return;
    if (globals->currentPage != NULL) g_object_unref(globals->currentPage);
    globals->currentPage = newPage;
}

static double current_page_size(JNIEnv *env, jobject thiz, gboolean height) {
    Globals *globals = get_globals(env, thiz);
    if (globals == NULL || globals->currentPage == NULL) return 0;
    double width, pageHeight;
    poppler_page_get_size(globals->currentPage, &width, &pageHeight);
    return height ? pageHeight : width;
}

JNIEXPORT jfloat JNICALL Java_com_melvarex_viewer_core_PDFCore_getPageWidth(JNIEnv *env, jobject thiz) {
    return (jfloat) current_page_size(env, thiz, FALSE);
}

JNIEXPORT jfloat JNICALL Java_com_melvarex_viewer_core_PDFCore_getPageHeight(JNIEnv *env, jobject thiz) {
    return (jfloat) current_page_size(env, thiz, TRUE);
}

/*
 * Renders the page scaled to pageW x pageH on white, and writes the window that starts at
 * (patchX, patchY) into the bitmap (at most patchW x patchH, and no more than the bitmap holds).
 */
static void render_into_bitmap(JNIEnv *env, PopplerPage *page, jobject bitmap, int pageW, int pageH,
        int patchX, int patchY, int patchW, int patchH, jlong cookiePtr) {
    if (page == NULL || bitmap == NULL || (cookiePtr != 0 && *(int *) (intptr_t) cookiePtr)) return;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int bitmapWidth = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int bitmapHeight = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    int width = patchW < bitmapWidth ? patchW : bitmapWidth;
    int height = patchH < bitmapHeight ? patchH : bitmapHeight;
    if (width <= 0 || height <= 0) return;

    cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, width, height);
    cairo_t *cairo = cairo_create(surface);
    cairo_set_source_rgb(cairo, 1, 1, 1);
    cairo_paint(cairo);
    double pageWidth, pageHeight;
    poppler_page_get_size(page, &pageWidth, &pageHeight);
    cairo_translate(cairo, -patchX, -patchY);
    cairo_scale(cairo, pageW / pageWidth, pageH / pageHeight);
    poppler_page_render(page, cairo);
    cairo_destroy(cairo);
    cairo_surface_flush(surface);

    /* Opaque cairo ARGB32 pixels are the same 0xAARRGGBB ints as Android colours. */
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    unsigned char *data = cairo_image_surface_get_data(surface);
    int stride = cairo_image_surface_get_stride(surface);
    for (int y = 0; y < height; y++) {
        (*env)->SetIntArrayRegion(env, pixels, y * width, width, (const jint *) (data + y * stride));
    }
    cairo_surface_destroy(surface);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT void JNICALL Java_com_melvarex_viewer_core_PDFCore_drawPage(JNIEnv *env, jobject thiz, jobject bitmap,
        jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH, jlong cookiePtr) {
    Globals *globals = get_globals(env, thiz);
    if (globals == NULL) return;
    render_into_bitmap(env, globals->currentPage, bitmap, pageW, pageH, patchX, patchY, patchW, patchH, cookiePtr);
}

JNIEXPORT void JNICALL Java_com_melvarex_viewer_core_PDFCore_updatePageInternal(JNIEnv *env, jobject thiz, jobject bitmap,
        jint pageNumber, jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH, jlong cookiePtr) {
    PopplerPage *page = get_page(get_globals(env, thiz), pageNumber);
    if (page == NULL) return;
    render_into_bitmap(env, page, bitmap, pageW, pageH, patchX, patchY, patchW, patchH, cookiePtr);
    g_object_unref(page);
}

JNIEXPORT jobjectArray JNICALL Java_com_melvarex_viewer_core_PDFCore_searchPage(JNIEnv *env, jobject thiz, jstring text) {
    jclass rectClass = (*env)->FindClass(env, "android/graphics/RectF");
    jmethodID rectConstructor = (*env)->GetMethodID(env, rectClass, "<init>", "(FFFF)V");
    Globals *globals = get_globals(env, thiz);
    GList *matches = NULL;
    double pageHeight = 0;
    if (globals != NULL && globals->currentPage != NULL && text != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        if (chars[0] != '\0') matches = poppler_page_find_text(globals->currentPage, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
        double pageWidth;
        poppler_page_get_size(globals->currentPage, &pageWidth, &pageHeight);
    }
    jobjectArray result = (*env)->NewObjectArray(env, g_list_length(matches), rectClass, NULL);
    int index = 0;
    for (GList *item = matches; item != NULL; item = item->next) {
        /* poppler gives the boxes with the origin at the bottom left */
        PopplerRectangle *box = item->data;
        jobject rect = (*env)->NewObject(env, rectClass, rectConstructor, (jfloat) box->x1,
                (jfloat) (pageHeight - box->y2), (jfloat) box->x2, (jfloat) (pageHeight - box->y1));
        (*env)->SetObjectArrayElement(env, result, index++, rect);
        (*env)->DeleteLocalRef(env, rect);
        poppler_rectangle_free(box);
    }
    g_list_free(matches);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvarex_viewer_core_PDFCore_getPageLinksInternal(JNIEnv *env, jobject thiz,
        jint pageNumber) {
    jclass linkClass = (*env)->FindClass(env, "com/melvarex/viewer/core/LinkInfo");
    jclass internalClass = (*env)->FindClass(env, "com/melvarex/viewer/core/LinkInfoInternal");
    jclass externalClass = (*env)->FindClass(env, "com/melvarex/viewer/core/LinkInfoExternal");
    jmethodID internalConstructor = (*env)->GetMethodID(env, internalClass, "<init>", "(FFFFI)V");
    jmethodID externalConstructor = (*env)->GetMethodID(env, externalClass, "<init>", "(FFFFLjava/lang/String;)V");
    Globals *globals = get_globals(env, thiz);
    int count = globals != NULL && globals->document != NULL ? poppler_document_get_n_pages(globals->document) : 0;
    PopplerPage *page = pageNumber >= 0 && pageNumber < count ? get_page(globals, pageNumber) : NULL;
    GList *mappings = page != NULL ? poppler_page_get_link_mapping(page) : NULL;
    double pageWidth, pageHeight = 0;
    if (page != NULL) poppler_page_get_size(page, &pageWidth, &pageHeight);

    jobject links[g_list_length(mappings) + 1];
    int linkCount = 0;
    for (GList *item = mappings; item != NULL; item = item->next) {
        PopplerLinkMapping *mapping = item->data;
        jfloat left = mapping->area.x1, top = pageHeight - mapping->area.y2;
        jfloat right = mapping->area.x2, bottom = pageHeight - mapping->area.y1;
        PopplerAction *action = mapping->action;
        if (action->type == POPPLER_ACTION_URI && action->uri.uri != NULL) {
            jstring url = (*env)->NewStringUTF(env, action->uri.uri);
            links[linkCount++] = (*env)->NewObject(env, externalClass, externalConstructor, left, top, right, bottom, url);
        } else if (action->type == POPPLER_ACTION_GOTO_DEST && action->goto_dest.dest != NULL) {
            PopplerDest *dest = action->goto_dest.dest;
            int targetPage = dest->page_num;
            if (dest->type == POPPLER_DEST_NAMED) {
                PopplerDest *named = poppler_document_find_dest(globals->document, dest->named_dest);
                targetPage = named != NULL ? named->page_num : 0;
                if (named != NULL) poppler_dest_free(named);
            }
            /* poppler numbers pages from 1, the app from 0 */
            if (targetPage > 0) {
                links[linkCount++] = (*env)->NewObject(env, internalClass, internalConstructor, left, top, right, bottom,
                        targetPage - 1);
            }
        }
    }
    if (mappings != NULL) poppler_page_free_link_mapping(mappings);
    if (page != NULL) g_object_unref(page);

    jobjectArray result = (*env)->NewObjectArray(env, linkCount, linkClass, NULL);
    for (int i = 0; i < linkCount; i++) {
        (*env)->SetObjectArrayElement(env, result, i, links[i]);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_melvarex_viewer_core_PDFCore_destroying(JNIEnv *env, jobject thiz) {
    Globals *globals = get_globals(env, thiz);
    if (globals == NULL) return;
    if (globals->currentPage != NULL) g_object_unref(globals->currentPage);
    if (globals->document != NULL) g_object_unref(globals->document);
    g_free(globals->uri);
    free(globals);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_viewer_core_PDFCore_fileFormatInternal(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "PDF");
}

JNIEXPORT jboolean JNICALL Java_com_melvarex_viewer_core_PDFCore_gprfSupportedInternal(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_melvarex_viewer_core_PDFCore_createCookie(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_com_melvarex_viewer_core_PDFCore_destroyCookie(JNIEnv *env, jobject thiz, jlong cookie) {
    free((int *) (intptr_t) cookie);
}

JNIEXPORT void JNICALL Java_com_melvarex_viewer_core_PDFCore_abortCookie(JNIEnv *env, jobject thiz, jlong cookie) {
    *(int *) (intptr_t) cookie = 1;
}
