/*
 * Parses an H.264 sequence parameter set NAL unit bit by bit to get the picture width and height
 * in pixels. H264_decode_sps resets the shared static bit cursor and results, then reads fields in
 * the order of the standard's SPS syntax. It uses U for fixed-width fields, Ue for unsigned
 * Exp-Golomb fields and Se for signed ones, and finally computes the size from macroblock counts
 * minus the crop window. Results stay in the static fields until the next call and are read
 * through getWidth and getHeight, so every caller shares one cursor and one result.
 */
package com.mireren.h264.decode;

/**
 * H264 的SPS分析
 */
public class H264Decode {
    static int width;
    static int height;
    /**
     * The next bit to read: U, Ue and Se read from here and move it on, so their last argument
     * is not read.
     */
    static int iStartBit;

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }


    /**
     * buf must begin at the one-byte NAL header with no start code before it, because the first
     * three reads take the forbidden bit, the two-bit nal_ref_idc and the five-bit type. When the
     * type is not 7 (SPS) the method returns false and width and height stay 0.
     */
    public static boolean H264_decode_sps(byte[] buf) {
        int frame_crop_left_offset = 0;
        int frame_crop_right_offset = 0;
        int frame_crop_top_offset = 0;
        int frame_crop_bottom_offset = 0;
        // These are reset before any read, so a non-SPS call reports 0 x 0 and the cursor starts
        // at the first bit of buf.
        width = 0;
        height = 0;
        iStartBit = 0;
        int profile_idc;
        int constraint_set0_flag;
        int constraint_set1_flag;
        int constraint_set2_flag;
        int constraint_set3_flag;
        int reserved_zero_4bits;
        int level_idc;
        int seq_parameter_set_id;
        int chroma_format_idc = 1;
        int residual_colour_transform_flag = 0;
        int bit_depth_luma_minus8 = 0;
        int bit_depth_chroma_minus8 = 0;
        int qpprime_y_zero_transform_bypass_flag;
        int seq_scaling_matrix_present_flag;
        int[] seq_scaling_list_present_flag = new int[8];

        int log2_max_frame_num_minus4;
        int pic_order_cnt_type;
        int log2_max_pic_order_cnt_lsb_minus4 = 0;
        int delta_pic_order_always_zero_flag = 0;
        int offset_for_non_ref_pic = 0;
        int offset_for_top_to_bottom_field = 0;
        int num_ref_frames_in_pic_order_cnt_cycle;
        int[] offset_for_ref_frame = null;

        int num_ref_frames;
        int gaps_in_frame_num_value_allowed_flag;
        int pic_width_in_mbs_minus1 = 0;
        int pic_height_in_map_units_minus1 = 0;
        int frame_mbs_only_flag = 0;
        int mb_adaptive_frame_field_flag;
        int direct_8x8_inference_flag;
        int frame_cropping_flag = 0;
        int vui_parameter_present_flag;
        int forbidden_zero_bit = U(1, buf, 0);
        int nal_ref_idc = U(2, buf, 0);

        int nal_unit_type = U(5, buf, 0);
        if (nal_unit_type == 7) {
            profile_idc = U(8, buf, 0);
            constraint_set0_flag = U(1, buf, 0);
            constraint_set1_flag = U(1, buf, 0);
            constraint_set2_flag = U(1, buf, 0);
            constraint_set3_flag = U(1, buf, 0);
            reserved_zero_4bits = U(4, buf, 0);
            level_idc = U(8, buf, 0);
            seq_parameter_set_id = Ue(buf, 0);
            // These profile ids carry chroma format and bit depth fields; for every other profile
            // chroma_format_idc keeps its default of 1 (4:2:0), the value the standard infers.
            if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 || profile_idc == 144) {
                chroma_format_idc = Ue(buf, 0);
                // Only 4:4:4 (value 3) carries this extra flag; skipping it would shift every
                // later field by one bit.
                if (chroma_format_idc == 3) {
                    residual_colour_transform_flag = U(1, buf, 0);
                }
                bit_depth_luma_minus8 = Ue(buf, 0);
                bit_depth_chroma_minus8 = Ue(buf, 0);
                qpprime_y_zero_transform_bypass_flag = U(1, buf, 0);
                seq_scaling_matrix_present_flag = U(1, buf, 0);
                if (1 == seq_scaling_matrix_present_flag) {
                    for (int i = 0; i < 8; i++) {
                        seq_scaling_list_present_flag[i] = U(1, buf, 0);
                    }
                }
            }
            log2_max_frame_num_minus4 = Ue(buf, 0);
            pic_order_cnt_type = Ue(buf, 0);
            // Type 0 adds one field, type 1 a variable-length list and type 2 nothing. Each branch
            // must consume exactly its own bits so that the size fields below are read from the
            // right place.
            if (pic_order_cnt_type == 0) {
                log2_max_pic_order_cnt_lsb_minus4 = Ue(buf, 0);
            } else if (pic_order_cnt_type == 1) {
                delta_pic_order_always_zero_flag = U(1, buf, 0);
                offset_for_non_ref_pic = Se(buf, 0);
                offset_for_top_to_bottom_field = Se(buf, 0);
                num_ref_frames_in_pic_order_cnt_cycle = Ue(buf, 0);
                offset_for_ref_frame = new int[num_ref_frames_in_pic_order_cnt_cycle];
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    offset_for_ref_frame[i] = Se(buf, 0);
                }
            }
            num_ref_frames = Ue(buf, 0);
            gaps_in_frame_num_value_allowed_flag = U(1, buf, 0);
            // Width is coded in macroblocks minus one and height in map units minus one; both are
            // turned into pixels after parsing.
            pic_width_in_mbs_minus1 = Ue(buf, 0);
            pic_height_in_map_units_minus1 = Ue(buf, 0);
            frame_mbs_only_flag = U(1, buf, 0);
            if (frame_mbs_only_flag == 0) {
                mb_adaptive_frame_field_flag = U(1, buf, 0);
            }
            direct_8x8_inference_flag = U(1, buf, 0);
            frame_cropping_flag = U(1, buf, 0);
            // Offsets are in crop units, not pixels, and are scaled by the chroma format once the
            // size is known.
            if (1 == frame_cropping_flag) {
                frame_crop_left_offset = Ue(buf, 0);
                frame_crop_right_offset = Ue(buf, 0);
                frame_crop_top_offset = Ue(buf, 0);
                frame_crop_bottom_offset = Ue(buf, 0);
            }
            vui_parameter_present_flag = U(1, buf, 0);
            // VUI fields are read only to advance the cursor. None of them feeds the result, and
            // reading stops after the timing fields.
            if (1 == vui_parameter_present_flag) {
                int aspect_ratio_info_present_flag = U(1, buf, 0);
                if (1 == aspect_ratio_info_present_flag) {
                    int aspect_ratio_idc = U(8, buf, 0);
                    int sar_width = 0;
                    int sar_height = 0;
                    if (255 == aspect_ratio_idc) {
                        sar_width = U(16, buf, 0);
                        sar_height = U(16, buf, 0);
                    }
                }
                int overscan_info_present_flag = U(1, buf, 0);
                if (1 == overscan_info_present_flag) {
                    int overscan_appropriate_flag = U(1, buf, 0);
                }
                int video_signal_type_present_flag = U(1, buf, 0);
                if (1 == video_signal_type_present_flag) {
                    int video_format = U(3, buf, 0);
                    int video_full_range_flag = U(1, buf, 0);
                    int colour_description_present_flag = U(1, buf, 0);
                    if (1 == colour_description_present_flag) {
                        int colour_primaries = U(8, buf, 0);
                        int transfer_characteristics = U(8, buf, 0);
                        int matrix_coefficients = U(8, buf, 0);
                    }
                }
                int chroma_loc_info_present_flag = U(1, buf, 0);
                if (1 == chroma_loc_info_present_flag) {
                    int chroma_sample_loc_type_top_field = Ue(buf, 0);
                    int chroma_sample_loc_type_bottom_field = Ue(buf, 0);
                }
                int timing_info_present_flag = U(1, buf, 0);
                if (1 == timing_info_present_flag) {
                    // 32-bit values go into a signed int, so one with its top bit set comes back
                    // negative; neither is used here.
                    int num_units_in_tick = U(32, buf, 0);
                    int time_scale = U(32, buf, 0);
                    int fixed_frame_rate_flag = U(1, buf, 0);
                }
            }
            // Example: pic_width_in_mbs_minus1 = 79 gives 80 * 16 = 1280.
            width = (pic_width_in_mbs_minus1 + 1) * 16;
            // When frame_mbs_only_flag is 0, a map unit covers a field pair, which is where the
            // factor 2 comes from. Example: pic_height_in_map_units_minus1 = 67 with
            // frame_mbs_only_flag = 1 gives 68 * 16 = 1088.
            height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16;
            if (1 == frame_cropping_flag) {
                int crop_unit_x, crop_unit_y;
                if (0 == chroma_format_idc) // monochrome
                {
                    crop_unit_x = 1;
                    crop_unit_y = 2 - frame_mbs_only_flag;
                } else if (1 == chroma_format_idc)  // 4:2:0
                {
                    crop_unit_x = 2;
                    crop_unit_y = 2 * (2 - frame_mbs_only_flag);
                } else if (2 == chroma_format_idc) // 4:2:2
                {
                    crop_unit_x = 2;
                    crop_unit_y = 2 - frame_mbs_only_flag;
                } else // 4:4:4
                {
                    crop_unit_x = 1;
                    crop_unit_y = 2 - frame_mbs_only_flag;
                }
                width -= crop_unit_x * (frame_crop_left_offset + frame_crop_right_offset);
                // Continuing the example, progressive 4:2:0 gives crop_unit_y = 2, so
                // frame_crop_bottom_offset = 4 removes 8 rows and 1088 becomes 1080.
                height -= crop_unit_y * (frame_crop_top_offset + frame_crop_bottom_offset);
            }
            return true;
        } else
            return false;
    }

    /**
     * Reads n bits, most significant first, from the shared cursor and advances it by n. With n =
     * 32, bit 31 lands in the sign. Reading past the last byte throws
     * ArrayIndexOutOfBoundsException.
     */
    static int U(int n, byte[] buf, int unusedStartBit) {
        int nret = 0;
        for (int i = 0; i < n; i++) {
            nret <<= 1;
            // Bit 0 of each byte is its top bit: cursor 10 tests byte 1 with mask 0x80 >> 2 =
            // 0x20.
            int mask = 0x80 >> (iStartBit % 8);
            if (mask == (buf[iStartBit / 8] & mask)) {
                nret += 1;
            }
            iStartBit++;
        }
        return nret;
    }

    /**
     * Exp-Golomb entropy coding
     *
     * @param buf
     * @return
     */
    static int Ue(byte[] buf, int unusedStartBit) {
        // Counts the leading zero bits n, stopping on the first 1 without passing it, then reads n
        // + 1 bits starting at that 1 and subtracts 1, consuming 2n + 1 bits in all. Example: bits
        // 00101 give n = 2, then 101 = 5, so the result is 4; a lone 1 gives 0.
        int nZeroNum = 0;
        while (iStartBit < buf.length * 8) {
            int mask = 0x80 >> (iStartBit % 8);
            if (mask == (buf[iStartBit / 8] & mask)) {
                break;
            }
            nZeroNum++;
            iStartBit++;
        }
        // 读取前导零个数加一位（含起始的1）
        nZeroNum++;
        int dwRet = 0;
        for (int i = 0; i < nZeroNum; i++) {
            dwRet <<= 1;
            int mask = 0x80 >> (iStartBit % 8);
            if (mask == (buf[iStartBit / 8] & mask)) {
                dwRet += 1;
            }
            iStartBit++;
        }
        dwRet = dwRet - 1;
        return dwRet;
    }

    /**
     * 有符号哥伦布编码
     *
     * @param buf
     * @return
     */
    static int Se(byte[] buf, int unusedStartBit) {
        // Counts the leading zeros n as Ue does, reads n bits starting at the first 1 as the
        // magnitude, then takes the next bit as the sign. It therefore also consumes 2n + 1 bits.
        // Example: bits 00110 give n = 2, magnitude 11 = 3 and sign bit 0, so the result is 3.
        int nZeroNum = 0;
        while (iStartBit < buf.length * 8) {
            int mask = 0x80 >> (iStartBit % 8);
            if (mask == (buf[iStartBit / 8] & mask)) {
                break;
            }
            nZeroNum++;
            iStartBit++;
        }
        int dwRet = 0;
        for (int i = 0; i < nZeroNum; i++) {
            dwRet <<= 1;
            int mask = 0x80 >> (iStartBit % 8);
            if (mask == (buf[iStartBit / 8] & mask)) {
                dwRet += 1;
            }
            iStartBit++;
        }
        int signMask = 0x80 >> (iStartBit % 8);
        if (signMask == (buf[iStartBit++ / 8] & signMask))
            return -dwRet;   //如果sign=1，是负数，符号位是1，在前面的零之后
        else
            return dwRet;
    }
}
