/*
 * rtp_parser-lib: rebuilds H.264 frames (Annex B) from RTP packets (RFC 3550, RFC 6184) for
 * com.zennevio.mylibrary.decode.RtpParser, and reads the picture size from each SPS.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static const uint8_t start_code[4] = {0, 0, 0, 1};
static uint8_t *frame;
static size_t frame_len, frame_cap;
/* Where the FU-A NAL unit being joined starts in frame, or -1 when none is open. */
static long fu_start = -1;
static int width, height;

static void append(const uint8_t *p, size_t n) {
    if (frame_len + n > frame_cap) {
        frame_cap = (frame_len + n) * 2;
        frame = realloc(frame, frame_cap);
    }
    memcpy(frame + frame_len, p, n);
    frame_len += n;
}

typedef struct {
    const uint8_t *p;
    size_t len, bit;
} bits;

/* Reads n bits, most significant first; past the end reads zeros. */
static unsigned u(bits *b, int n) {
    unsigned v = 0;
    for (; n > 0; n--, b->bit++) {
        size_t i = b->bit >> 3;
        v = (v << 1) | (i < b->len ? (b->p[i] >> (7 - (b->bit & 7))) & 1 : 0);
    }
    return v;
}

/* Exp-Golomb ue(v) and se(v), H.264 section 9.1. */
static unsigned ue(bits *b) {
    int zeros = 0;
    while (zeros < 31 && !u(b, 1)) {
        zeros++;
    }
    return (1u << zeros) - 1 + u(b, zeros);
}

static int se(bits *b) {
    unsigned k = ue(b);
    return k & 1 ? (int) ((k + 1) / 2) : -(int) (k / 2);
}

/* seq_parameter_set_data(), H.264 section 7.3.2.1.1, up to the frame size and its cropping. */
static void parse_sps(const uint8_t *nal, size_t n) {
    uint8_t *rbsp = malloc(n);
    size_t len = 0, zeros = 0;
    for (size_t i = 1; i < n; i++) {
        if (zeros >= 2 && nal[i] == 3) {  /* emulation prevention byte */
            zeros = 0;
            continue;
        }
        zeros = nal[i] ? 0 : zeros + 1;
        rbsp[len++] = nal[i];
    }
    bits b = {rbsp, len, 0};
    unsigned profile = u(&b, 8), chroma_format = 1, separate_planes = 0;
    u(&b, 16);  /* constraint flags, level_idc */
    ue(&b);     /* seq_parameter_set_id */
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 ||
        profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 ||
        profile == 139 || profile == 134 || profile == 135) {
        chroma_format = ue(&b);
        if (chroma_format == 3) {
            separate_planes = u(&b, 1);
        }
        ue(&b);    /* bit_depth_luma_minus8 */
        ue(&b);    /* bit_depth_chroma_minus8 */
        u(&b, 1);  /* qpprime_y_zero_transform_bypass_flag */
        if (u(&b, 1)) {  /* seq_scaling_matrix_present_flag */
            for (int i = 0; i < (chroma_format != 3 ? 8 : 12); i++) {
                if (u(&b, 1)) {  /* scaling_list(): deltas until next_scale is 0 */
                    for (int j = 0, scale = 8; j < (i < 6 ? 16 : 64) && scale; j++) {
                        scale = (scale + se(&b) + 256) % 256;
                    }
                }
            }
        }
    }
    ue(&b);  /* log2_max_frame_num_minus4 */
    unsigned poc_type = ue(&b);
    if (poc_type == 0) {
        ue(&b);  /* log2_max_pic_order_cnt_lsb_minus4 */
    } else if (poc_type == 1) {
        u(&b, 1);  /* delta_pic_order_always_zero_flag */
        se(&b);    /* offset_for_non_ref_pic */
        se(&b);    /* offset_for_top_to_bottom_field */
        for (unsigned i = 0, cycle = ue(&b); i < cycle && i < 256; i++) {
            se(&b);  /* offset_for_ref_frame */
        }
    }
    ue(&b);    /* max_num_ref_frames */
    u(&b, 1);  /* gaps_in_frame_num_value_allowed_flag */
    unsigned mbs_wide = ue(&b) + 1, map_units_high = ue(&b) + 1, frame_mbs_only = u(&b, 1);
    if (!frame_mbs_only) {
        u(&b, 1);  /* mb_adaptive_frame_field_flag */
    }
    u(&b, 1);  /* direct_8x8_inference_flag */
    unsigned crop[4] = {0, 0, 0, 0};  /* left, right, top, bottom */
    if (u(&b, 1)) {
        for (int i = 0; i < 4; i++) {
            crop[i] = ue(&b);
        }
    }
    /* CropUnitX and CropUnitY, by ChromaArrayType (7.4.2.1.1) */
    unsigned chroma_array_type = separate_planes ? 0 : chroma_format;
    unsigned crop_x = chroma_array_type == 1 || chroma_array_type == 2 ? 2 : 1;
    unsigned crop_y = (2 - frame_mbs_only) * (chroma_array_type == 1 ? 2 : 1);
    width = (int) (mbs_wide * 16 - crop_x * (crop[0] + crop[1]));
    height = (int) ((2 - frame_mbs_only) * map_units_high * 16 - crop_y * (crop[2] + crop[3]));
    free(rbsp);
}

static void add_nal(const uint8_t *nal, size_t n) {
    append(start_code, 4);
    append(nal, n);
    if ((nal[0] & 0x1f) == 7) {
        parse_sps(nal, n);
    }
}

static jbyteArray parse(JNIEnv *env, const uint8_t *p, size_t len) {
    if (len < 12) {
        return NULL;
    }
    /* RTP header: 12 bytes, 4 a CSRC, then the extension when X is set; P: padding at the end. */
    size_t header = 12 + 4 * (p[0] & 0x0f), end = len;
    if (p[0] & 0x10) {
        if (header + 4 > len) {
            return NULL;
        }
        header += 4 + 4 * (size_t) ((p[header + 2] << 8) | p[header + 3]);
    }
    if (p[0] & 0x20) {
        end -= p[len - 1];
    }
    if (header > end || end > len) {
        return NULL;
    }
    const uint8_t *payload = p + header;
    size_t n = end - header;
    int type = n > 0 ? payload[0] & 0x1f : 0;
    if (type >= 1 && type <= 23) {  /* single NAL unit packet */
        add_nal(payload, n);
    } else if (type == 24) {  /* STAP-A: 16-bit size, then the NAL unit, each */
        for (size_t i = 1; i + 2 < n;) {
            size_t size = (size_t) (payload[i] << 8 | payload[i + 1]);
            i += 2;
            if (size == 0 || i + size > n) {
                break;
            }
            add_nal(payload + i, size);
            i += size;
        }
    } else if (type == 28 && n >= 2) {  /* FU-A */
        uint8_t fu_header = payload[1];
        if (fu_header & 0x80) {
            if (fu_start >= 0) {
                frame_len = (size_t) fu_start;  /* the unfinished one is dropped */
            }
            fu_start = (long) frame_len;
            uint8_t nal_header = (payload[0] & 0xe0) | (fu_header & 0x1f);
            append(start_code, 4);
            append(&nal_header, 1);
        }
        if (fu_start >= 0) {
            append(payload + 2, n - 2);
            if (fu_header & 0x40) {
                if ((fu_header & 0x1f) == 7) {
                    parse_sps(frame + fu_start + 4, frame_len - fu_start - 4);
                }
                fu_start = -1;
            }
        }
    }
    if (!(p[1] & 0x80)) {
        return NULL;
    }
    /* The marker ends the frame: an FU-A left open is dropped. */
    if (fu_start >= 0) {
        frame_len = (size_t) fu_start;
        fu_start = -1;
    }
    jbyteArray out = NULL;
    if (frame_len > 0) {
        out = (*env)->NewByteArray(env, (jsize) frame_len);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) frame_len, (const jbyte *) frame);
    }
    frame_len = 0;
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zennevio_mylibrary_decode_RtpParser_rtp2h264(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray out = parse(env, (const uint8_t *) bytes, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT jint JNICALL Java_com_zennevio_mylibrary_decode_RtpParser_getWidth(JNIEnv *env, jclass cls) {
    return width;
}

JNIEXPORT jint JNICALL Java_com_zennevio_mylibrary_decode_RtpParser_getHeight(JNIEnv *env, jclass cls) {
    return height;
}
