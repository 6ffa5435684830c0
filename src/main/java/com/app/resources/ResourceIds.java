/*
 * Holds fixed integer identifiers as compile-time constants, one nested class per kind of
 * resource, so other code can name a resource by field instead of by raw number. No method runs
 * here; callers only read the static final fields. Because each field is initialized with an int
 * literal, the Java compiler copies its value into every class that uses it. Each value has 0x7f
 * as its top byte, then a second byte that is shared within a nested class and differs between
 * classes, then a low 16-bit index. In the hex-named groups a field's suffix is its own value in
 * hexadecimal, so the name and the number must change together.
 */
package com.app.resources;

/**
 * Resource identifiers, grouped by resource type.
 */
public final class ResourceIds {
	
	/**
	 * Drawable identifiers share the prefix 0x7f02 and run without gaps from index 0x0000 to
	 * 0x00f9, which makes 250 constants declared in ascending order. The second byte 0x02 belongs
	 * only to this nested class, so none of these values can equal a constant from another group
	 * in this file.
	 */
	public static final class DrawableIds {
				
		/**
		 * Worked example: the top byte 0x7f contributes 2130706432 and the second byte 0x02
		 * contributes 131072, giving 2130837504, the value assigned here. Each later entry adds
		 * one for each step of the name's hex suffix.
		 */
		public static final int drawable_7f020000 = 2130837504;
		public static final int drawable_7f020001 = 2130837505;
		public static final int drawable_7f020002 = 2130837506;
		public static final int drawable_7f020003 = 2130837507;
		public static final int drawable_7f020004 = 2130837508;
		public static final int drawable_7f020005 = 2130837509;
		public static final int drawable_7f020006 = 2130837510;
		public static final int drawable_7f020007 = 2130837511;
		public static final int drawable_7f020008 = 2130837512;
		public static final int drawable_7f020009 = 2130837513;
		public static final int drawable_7f02000a = 2130837514;
		public static final int drawable_7f02000b = 2130837515;
		public static final int drawable_7f02000c = 2130837516;
		public static final int drawable_7f02000d = 2130837517;
		public static final int drawable_7f02000e = 2130837518;
		public static final int drawable_7f02000f = 2130837519;
		/**
		 * From here the hex suffix carries into its next digit. 0x7f020010 is 2130837504 plus 16,
		 * so 2130837520, not 2130837514; that second number is the value of drawable_7f02000a.
		 * Reading a suffix as decimal would pick the wrong field.
		 */
		public static final int drawable_7f020010 = 2130837520;
		public static final int drawable_7f020011 = 2130837521;
		public static final int drawable_7f020012 = 2130837522;
		public static final int drawable_7f020013 = 2130837523;
		public static final int drawable_7f020014 = 2130837524;
		public static final int drawable_7f020015 = 2130837525;
		public static final int drawable_7f020016 = 2130837526;
		public static final int drawable_7f020017 = 2130837527;
		public static final int drawable_7f020018 = 2130837528;
		public static final int drawable_7f020019 = 2130837529;
		public static final int drawable_7f02001a = 2130837530;
		public static final int drawable_7f02001b = 2130837531;
		public static final int drawable_7f02001c = 2130837532;
		public static final int drawable_7f02001d = 2130837533;
		public static final int drawable_7f02001e = 2130837534;
		public static final int drawable_7f02001f = 2130837535;
		public static final int drawable_7f020020 = 2130837536;
		public static final int drawable_7f020021 = 2130837537;
		public static final int drawable_7f020022 = 2130837538;
		public static final int drawable_7f020023 = 2130837539;
		public static final int drawable_7f020024 = 2130837540;
		public static final int drawable_7f020025 = 2130837541;
		public static final int drawable_7f020026 = 2130837542;
		public static final int drawable_7f020027 = 2130837543;
		public static final int drawable_7f020028 = 2130837544;
		public static final int drawable_7f020029 = 2130837545;
		public static final int drawable_7f02002a = 2130837546;
		public static final int drawable_7f02002b = 2130837547;
		public static final int drawable_7f02002c = 2130837548;
		public static final int drawable_7f02002d = 2130837549;
		public static final int drawable_7f02002e = 2130837550;
		public static final int drawable_7f02002f = 2130837551;
		public static final int drawable_7f020030 = 2130837552;
		public static final int drawable_7f020031 = 2130837553;
		public static final int drawable_7f020032 = 2130837554;
		public static final int drawable_7f020033 = 2130837555;
		public static final int drawable_7f020034 = 2130837556;
		public static final int drawable_7f020035 = 2130837557;
		public static final int drawable_7f020036 = 2130837558;
		public static final int drawable_7f020037 = 2130837559;
		public static final int drawable_7f020038 = 2130837560;
		public static final int drawable_7f020039 = 2130837561;
		public static final int drawable_7f02003a = 2130837562;
		public static final int drawable_7f02003b = 2130837563;
		public static final int drawable_7f02003c = 2130837564;
		public static final int drawable_7f02003d = 2130837565;
		public static final int drawable_7f02003e = 2130837566;
		public static final int drawable_7f02003f = 2130837567;
		public static final int drawable_7f020040 = 2130837568;
		public static final int drawable_7f020041 = 2130837569;
		public static final int drawable_7f020042 = 2130837570;
		public static final int drawable_7f020043 = 2130837571;
		public static final int drawable_7f020044 = 2130837572;
		public static final int drawable_7f020045 = 2130837573;
		public static final int drawable_7f020046 = 2130837574;
		public static final int drawable_7f020047 = 2130837575;
		public static final int drawable_7f020048 = 2130837576;
		public static final int drawable_7f020049 = 2130837577;
		public static final int drawable_7f02004a = 2130837578;
		public static final int drawable_7f02004b = 2130837579;
		public static final int drawable_7f02004c = 2130837580;
		public static final int drawable_7f02004d = 2130837581;
		public static final int drawable_7f02004e = 2130837582;
		public static final int drawable_7f02004f = 2130837583;
		public static final int drawable_7f020050 = 2130837584;
		public static final int drawable_7f020051 = 2130837585;
		public static final int drawable_7f020052 = 2130837586;
		public static final int drawable_7f020053 = 2130837587;
		public static final int drawable_7f020054 = 2130837588;
		public static final int drawable_7f020055 = 2130837589;
		public static final int drawable_7f020056 = 2130837590;
		public static final int drawable_7f020057 = 2130837591;
		public static final int drawable_7f020058 = 2130837592;
		public static final int drawable_7f020059 = 2130837593;
		public static final int drawable_7f02005a = 2130837594;
		public static final int drawable_7f02005b = 2130837595;
		public static final int drawable_7f02005c = 2130837596;
		public static final int drawable_7f02005d = 2130837597;
		public static final int drawable_7f02005e = 2130837598;
		public static final int drawable_7f02005f = 2130837599;
		/**
		 * The decimal value can look like a round number that matches nothing in the name.
		 * 2130837600 is just 2130837504 plus 0x60, which is 96. Searching for a resource by its
		 * decimal value and by its hex name gives different text, so when tracing a usage it is
		 * worth trying both forms.
		 */
		public static final int drawable_7f020060 = 2130837600;
		public static final int drawable_7f020061 = 2130837601;
		public static final int drawable_7f020062 = 2130837602;
		public static final int drawable_7f020063 = 2130837603;
		public static final int drawable_7f020064 = 2130837604;
		public static final int drawable_7f020065 = 2130837605;
		public static final int drawable_7f020066 = 2130837606;
		public static final int drawable_7f020067 = 2130837607;
		public static final int drawable_7f020068 = 2130837608;
		public static final int drawable_7f020069 = 2130837609;
		public static final int drawable_7f02006a = 2130837610;
		public static final int drawable_7f02006b = 2130837611;
		public static final int drawable_7f02006c = 2130837612;
		public static final int drawable_7f02006d = 2130837613;
		public static final int drawable_7f02006e = 2130837614;
		public static final int drawable_7f02006f = 2130837615;
		public static final int drawable_7f020070 = 2130837616;
		public static final int drawable_7f020071 = 2130837617;
		public static final int drawable_7f020072 = 2130837618;
		public static final int drawable_7f020073 = 2130837619;
		public static final int drawable_7f020074 = 2130837620;
		public static final int drawable_7f020075 = 2130837621;
		public static final int drawable_7f020076 = 2130837622;
		public static final int drawable_7f020077 = 2130837623;
		public static final int drawable_7f020078 = 2130837624;
		public static final int drawable_7f020079 = 2130837625;
		public static final int drawable_7f02007a = 2130837626;
		public static final int drawable_7f02007b = 2130837627;
		public static final int drawable_7f02007c = 2130837628;
		public static final int drawable_7f02007d = 2130837629;
		public static final int drawable_7f02007e = 2130837630;
		public static final int drawable_7f02007f = 2130837631;
		/**
		 * Index 0x80 shows that the low 16 bits are a plain count: 128 added to 2130837504 gives
		 * 2130837632. No sign handling comes into it, because the top byte 0x7f keeps the sign bit
		 * of the whole int clear and every constant in this file positive.
		 */
		public static final int drawable_7f020080 = 2130837632;
		public static final int drawable_7f020081 = 2130837633;
		public static final int drawable_7f020082 = 2130837634;
		public static final int drawable_7f020083 = 2130837635;
		public static final int drawable_7f020084 = 2130837636;
		public static final int drawable_7f020085 = 2130837637;
		public static final int drawable_7f020086 = 2130837638;
		public static final int drawable_7f020087 = 2130837639;
		public static final int drawable_7f020088 = 2130837640;
		public static final int drawable_7f020089 = 2130837641;
		public static final int drawable_7f02008a = 2130837642;
		public static final int drawable_7f02008b = 2130837643;
		public static final int drawable_7f02008c = 2130837644;
		public static final int drawable_7f02008d = 2130837645;
		public static final int drawable_7f02008e = 2130837646;
		public static final int drawable_7f02008f = 2130837647;
		public static final int drawable_7f020090 = 2130837648;
		public static final int drawable_7f020091 = 2130837649;
		public static final int drawable_7f020092 = 2130837650;
		public static final int drawable_7f020093 = 2130837651;
		public static final int drawable_7f020094 = 2130837652;
		public static final int drawable_7f020095 = 2130837653;
		public static final int drawable_7f020096 = 2130837654;
		public static final int drawable_7f020097 = 2130837655;
		public static final int drawable_7f020098 = 2130837656;
		public static final int drawable_7f020099 = 2130837657;
		public static final int drawable_7f02009a = 2130837658;
		public static final int drawable_7f02009b = 2130837659;
		public static final int drawable_7f02009c = 2130837660;
		public static final int drawable_7f02009d = 2130837661;
		public static final int drawable_7f02009e = 2130837662;
		public static final int drawable_7f02009f = 2130837663;
		public static final int drawable_7f0200a0 = 2130837664;
		public static final int drawable_7f0200a1 = 2130837665;
		public static final int drawable_7f0200a2 = 2130837666;
		public static final int drawable_7f0200a3 = 2130837667;
		public static final int drawable_7f0200a4 = 2130837668;
		public static final int drawable_7f0200a5 = 2130837669;
		public static final int drawable_7f0200a6 = 2130837670;
		public static final int drawable_7f0200a7 = 2130837671;
		public static final int drawable_7f0200a8 = 2130837672;
		public static final int drawable_7f0200a9 = 2130837673;
		public static final int drawable_7f0200aa = 2130837674;
		public static final int drawable_7f0200ab = 2130837675;
		public static final int drawable_7f0200ac = 2130837676;
		public static final int drawable_7f0200ad = 2130837677;
		public static final int drawable_7f0200ae = 2130837678;
		public static final int drawable_7f0200af = 2130837679;
		public static final int drawable_7f0200b0 = 2130837680;
		public static final int drawable_7f0200b1 = 2130837681;
		public static final int drawable_7f0200b2 = 2130837682;
		public static final int drawable_7f0200b3 = 2130837683;
		public static final int drawable_7f0200b4 = 2130837684;
		public static final int drawable_7f0200b5 = 2130837685;
		public static final int drawable_7f0200b6 = 2130837686;
		public static final int drawable_7f0200b7 = 2130837687;
		public static final int drawable_7f0200b8 = 2130837688;
		public static final int drawable_7f0200b9 = 2130837689;
		public static final int drawable_7f0200ba = 2130837690;
		public static final int drawable_7f0200bb = 2130837691;
		public static final int drawable_7f0200bc = 2130837692;
		public static final int drawable_7f0200bd = 2130837693;
		public static final int drawable_7f0200be = 2130837694;
		public static final int drawable_7f0200bf = 2130837695;
		public static final int drawable_7f0200c0 = 2130837696;
		public static final int drawable_7f0200c1 = 2130837697;
		public static final int drawable_7f0200c2 = 2130837698;
		public static final int drawable_7f0200c3 = 2130837699;
		public static final int drawable_7f0200c4 = 2130837700;
		public static final int drawable_7f0200c5 = 2130837701;
		public static final int drawable_7f0200c6 = 2130837702;
		public static final int drawable_7f0200c7 = 2130837703;
		public static final int drawable_7f0200c8 = 2130837704;
		public static final int drawable_7f0200c9 = 2130837705;
		public static final int drawable_7f0200ca = 2130837706;
		public static final int drawable_7f0200cb = 2130837707;
		public static final int drawable_7f0200cc = 2130837708;
		public static final int drawable_7f0200cd = 2130837709;
		public static final int drawable_7f0200ce = 2130837710;
		public static final int drawable_7f0200cf = 2130837711;
		public static final int drawable_7f0200d0 = 2130837712;
		public static final int drawable_7f0200d1 = 2130837713;
		public static final int drawable_7f0200d2 = 2130837714;
		public static final int drawable_7f0200d3 = 2130837715;
		public static final int drawable_7f0200d4 = 2130837716;
		public static final int drawable_7f0200d5 = 2130837717;
		public static final int drawable_7f0200d6 = 2130837718;
		public static final int drawable_7f0200d7 = 2130837719;
		public static final int drawable_7f0200d8 = 2130837720;
		public static final int drawable_7f0200d9 = 2130837721;
		public static final int drawable_7f0200da = 2130837722;
		public static final int drawable_7f0200db = 2130837723;
		public static final int drawable_7f0200dc = 2130837724;
		public static final int drawable_7f0200dd = 2130837725;
		public static final int drawable_7f0200de = 2130837726;
		public static final int drawable_7f0200df = 2130837727;
		public static final int drawable_7f0200e0 = 2130837728;
		public static final int drawable_7f0200e1 = 2130837729;
		public static final int drawable_7f0200e2 = 2130837730;
		public static final int drawable_7f0200e3 = 2130837731;
		public static final int drawable_7f0200e4 = 2130837732;
		public static final int drawable_7f0200e5 = 2130837733;
		public static final int drawable_7f0200e6 = 2130837734;
		public static final int drawable_7f0200e7 = 2130837735;
		public static final int drawable_7f0200e8 = 2130837736;
		public static final int drawable_7f0200e9 = 2130837737;
		public static final int drawable_7f0200ea = 2130837738;
		public static final int drawable_7f0200eb = 2130837739;
		public static final int drawable_7f0200ec = 2130837740;
		public static final int drawable_7f0200ed = 2130837741;
		public static final int drawable_7f0200ee = 2130837742;
		public static final int drawable_7f0200ef = 2130837743;
		public static final int drawable_7f0200f0 = 2130837744;
		public static final int drawable_7f0200f1 = 2130837745;
		public static final int drawable_7f0200f2 = 2130837746;
		public static final int drawable_7f0200f3 = 2130837747;
		public static final int drawable_7f0200f4 = 2130837748;
		public static final int drawable_7f0200f5 = 2130837749;
		public static final int drawable_7f0200f6 = 2130837750;
		public static final int drawable_7f0200f7 = 2130837751;
		public static final int drawable_7f0200f8 = 2130837752;
		/**
		 * This is the last drawable: index 0x00f9, which is 249, so 2130837504 plus 249 gives
		 * 2130837753. A new drawable placed after it would take index 0x00fa and the value
		 * 2130837754; reusing 2130837753 would make two fields name the same resource.
		 */
		public static final int drawable_7f0200f9 = 2130837753;
	}

	/**
	 * Layout identifiers use the second byte 0x03 and run without gaps from 0x7f030000 to
	 * 0x7f03002f, forty-eight constants in ascending order. The group's base value is 2130706432
	 * plus 3 times 65536, which is 2130903040.
	 */
	public static final class LayoutIds {
		
		/**
		 * This first layout has index 0, so its value is exactly the group base, 2130903040. The
		 * first drawable is 2130837504, and the two bases differ by 65536, the size of one index
		 * range.
		 */
		public static final int layout_7f030000 = 2130903040;
		public static final int layout_7f030001 = 2130903041;
		public static final int layout_7f030002 = 2130903042;
		public static final int layout_7f030003 = 2130903043;
		public static final int layout_7f030004 = 2130903044;
		public static final int layout_7f030005 = 2130903045;
		public static final int layout_7f030006 = 2130903046;
		public static final int layout_7f030007 = 2130903047;
		public static final int layout_7f030008 = 2130903048;
		public static final int layout_7f030009 = 2130903049;
		public static final int layout_7f03000a = 2130903050;
		public static final int layout_7f03000b = 2130903051;
		public static final int layout_7f03000c = 2130903052;
		public static final int layout_7f03000d = 2130903053;
		public static final int layout_7f03000e = 2130903054;
		public static final int layout_7f03000f = 2130903055;
		public static final int layout_7f030010 = 2130903056;
		public static final int layout_7f030011 = 2130903057;
		public static final int layout_7f030012 = 2130903058;
		public static final int layout_7f030013 = 2130903059;
		public static final int layout_7f030014 = 2130903060;
		public static final int layout_7f030015 = 2130903061;
		public static final int layout_7f030016 = 2130903062;
		public static final int layout_7f030017 = 2130903063;
		/**
		 * Index 0x18 is 24, so 2130903040 plus 24 gives 2130903064, the value on this line.
		 */
		public static final int layout_7f030018 = 2130903064;
		public static final int layout_7f030019 = 2130903065;
		public static final int layout_7f03001a = 2130903066;
		public static final int layout_7f03001b = 2130903067;
		public static final int layout_7f03001c = 2130903068;
		public static final int layout_7f03001d = 2130903069;
		public static final int layout_7f03001e = 2130903070;
		public static final int layout_7f03001f = 2130903071;
		public static final int layout_7f030020 = 2130903072;
		public static final int layout_7f030021 = 2130903073;
		public static final int layout_7f030022 = 2130903074;
		public static final int layout_7f030023 = 2130903075;
		public static final int layout_7f030024 = 2130903076;
		public static final int layout_7f030025 = 2130903077;
		public static final int layout_7f030026 = 2130903078;
		public static final int layout_7f030027 = 2130903079;
		public static final int layout_7f030028 = 2130903080;
		public static final int layout_7f030029 = 2130903081;
		public static final int layout_7f03002a = 2130903082;
		public static final int layout_7f03002b = 2130903083;
		public static final int layout_7f03002c = 2130903084;
		public static final int layout_7f03002d = 2130903085;
		public static final int layout_7f03002e = 2130903086;
		/**
		 * Index 0x2f is 47, so 2130903040 plus 47 gives 2130903087. Forty-eight of the 65536 slots
		 * under 0x7f03 are used and the rest are free. A value beyond 0x7f03ffff would spill into
		 * the next group's second byte.
		 */
		public static final int layout_7f03002f = 2130903087;
	}
	
	/**
	 * Color identifiers use the second byte 0x07, with base 2131165184, which is 2130706432 plus 7
	 * times 65536. The fifty-four fields here cover each index from 0x00 to 0x35 exactly once, but
	 * they are declared in no numeric order. A missing or duplicated index is therefore found by
	 * checking the suffixes, not by scanning down the list.
	 */
	public static final class ColorIds {
		
		/**
		 * Worked example: suffix 0x001d is 29, and 2131165184 plus 29 gives 2131165213, the value
		 * on this line. Declaration order has no effect on any value, because every field takes
		 * its own literal and none refers to another.
		 */
		public static final int color_7f07001d = 2131165213;
		public static final int color_7f070021 = 2131165217;
		public static final int color_7f070023 = 2131165219;
		public static final int color_7f070022 = 2131165218;
		public static final int color_7f070024 = 2131165220;
		public static final int color_7f070027 = 2131165223;
		public static final int color_7f070028 = 2131165224;
		public static final int color_7f070029 = 2131165225;
		public static final int color_7f070020 = 2131165216;
		public static final int color_7f07001f = 2131165215;
		public static final int color_7f070033 = 2131165235;
		public static final int color_7f070034 = 2131165236;
		public static final int color_7f070035 = 2131165237;
		public static final int color_7f070008 = 2131165192;
		public static final int color_7f07001a = 2131165210;
		/**
		 * Index 0 of the color group sits here, in the middle of the list, and its value equals
		 * the base, 2131165184. The group's first entry is first by number only, not by position.
		 */
		public static final int color_7f070000 = 2131165184;
		public static final int color_7f070014 = 2131165204;
		public static final int color_7f070007 = 2131165191;
		public static final int color_7f070032 = 2131165234;
		public static final int color_7f07001e = 2131165214;
		public static final int color_7f070016 = 2131165206;
		public static final int color_7f070017 = 2131165207;
		public static final int color_7f07002c = 2131165228;
		public static final int color_7f07002d = 2131165229;
		public static final int color_7f07002f = 2131165231;
		public static final int color_7f07002e = 2131165230;
		public static final int color_7f070031 = 2131165233;
		public static final int color_7f07001b = 2131165211;
		public static final int color_7f070001 = 2131165185;
		public static final int color_7f070005 = 2131165189;
		public static final int color_7f070004 = 2131165188;
		public static final int color_7f070003 = 2131165187;
		public static final int color_7f070006 = 2131165190;
		public static final int color_7f070002 = 2131165186;
		public static final int color_7f07000f = 2131165199;
		/**
		 * Suffix 0x0010 is 16, not 10, so 2131165184 plus 16 gives 2131165200. The field
		 * color_7f07000a holds 2131165194.
		 */
		public static final int color_7f070010 = 2131165200;
		public static final int color_7f070015 = 2131165205;
		public static final int color_7f070030 = 2131165232;
		public static final int color_7f070025 = 2131165221;
		public static final int color_7f07002a = 2131165226;
		public static final int color_7f07002b = 2131165227;
		public static final int color_7f07000a = 2131165194;
		public static final int color_7f070019 = 2131165209;
		public static final int color_7f07000b = 2131165195;
		public static final int color_7f07000d = 2131165197;
		public static final int color_7f070011 = 2131165201;
		public static final int color_7f07000c = 2131165196;
		public static final int color_7f070009 = 2131165193;
		public static final int color_7f070012 = 2131165202;
		public static final int color_7f07000e = 2131165198;
		public static final int color_7f070013 = 2131165203;
		public static final int color_7f070018 = 2131165208;
		public static final int color_7f070026 = 2131165222;
		/**
		 * This is the last field declared, not the highest index: 0x001c gives 2131165212. The
		 * highest color index, 0x0035 with value 2131165237, is declared further up. Because the
		 * fields are independent constants, moving this line anywhere in the class changes
		 * nothing.
		 */
		public static final int color_7f07001c = 2131165212;
	}
	

	/**
	 * String identifiers share the prefix 0x7f0a. The second byte 0x0a is 10, so the base is
	 * 2130706432 plus 655360, giving 2131361792. The 212 fields carry suffixes between 0x0000 and
	 * 0x00d3 and are declared out of numeric order.
	 */
	public static final class StringIds {
		
		/**
		 * Worked example: 0x0067 is 103, and 2131361792 plus 103 gives 2131361895. This is a
		 * static final int initialized by a literal, which makes it a constant expression, so it
		 * can serve as a case label in a switch over resource numbers.
		 */
		public static final int string_7f0a0067 = 2131361895;
		public static final int string_7f0a00aa = 2131361962;
		public static final int string_7f0a0001 = 2131361793;
		public static final int string_7f0a0006 = 2131361798;
		public static final int string_7f0a0007 = 2131361799;
		public static final int string_7f0a0008 = 2131361800;
		public static final int string_7f0a0009 = 2131361801;
		public static final int string_7f0a000a = 2131361802;
		public static final int string_7f0a0096 = 2131361942;
		public static final int string_7f0a0037 = 2131361847;
		public static final int string_7f0a00b4 = 2131361972;
		/**
		 * Index zero of the string group equals the base, 2131361792. Like every constant in this
		 * file it is nonzero, so a zero int never matches any field declared here.
		 */
		public static final int string_7f0a0000 = 2131361792;
		public static final int string_7f0a0050 = 2131361872;
		/**
		 * Index 0x00d0 is 208, giving 2131362000. The largest string index, 0x00d3 with
		 * 2131362003, stays far below 2147483647, and even 0x7f0affff does too, so adding further
		 * strings within this group cannot overflow int.
		 */
		public static final int string_7f0a00d0 = 2131362000;
		public static final int string_7f0a0063 = 2131361891;
		public static final int string_7f0a007b = 2131361915;
		public static final int string_7f0a005a = 2131361882;
		public static final int string_7f0a0020 = 2131361824;
		public static final int string_7f0a0069 = 2131361897;
		public static final int string_7f0a005b = 2131361883;
		public static final int string_7f0a00a4 = 2131361956;
		public static final int string_7f0a00a3 = 2131361955;
		public static final int string_7f0a00a5 = 2131361957;
		public static final int string_7f0a0059 = 2131361881;
		public static final int string_7f0a0035 = 2131361845;
		public static final int string_7f0a005f = 2131361887;
		public static final int string_7f0a003a = 2131361850;
		public static final int string_7f0a0039 = 2131361849;
		public static final int string_7f0a00ab = 2131361963;
		public static final int string_7f0a0073 = 2131361907;
		public static final int string_7f0a0031 = 2131361841;
		public static final int string_7f0a0026 = 2131361830;
		public static final int string_7f0a0040 = 2131361856;
		public static final int string_7f0a0003 = 2131361795;
		public static final int string_7f0a0005 = 2131361797;
		public static final int string_7f0a00d3 = 2131362003;
		public static final int string_7f0a00bb = 2131361979;
		public static final int string_7f0a0034 = 2131361844;
		public static final int string_7f0a00c5 = 2131361989;
		public static final int string_7f0a001f = 2131361823;
		public static final int string_7f0a0052 = 2131361874;
		public static final int string_7f0a00ca = 2131361994;
		public static final int string_7f0a00b7 = 2131361975;
		public static final int string_7f0a00c7 = 2131361991;
		public static final int string_7f0a0041 = 2131361857;
		public static final int string_7f0a0013 = 2131361811;
		public static final int string_7f0a0054 = 2131361876;
		public static final int string_7f0a00c4 = 2131361988;
		public static final int string_7f0a003d = 2131361853;
		public static final int string_7f0a00c0 = 2131361984;
		public static final int string_7f0a00be = 2131361982;
		public static final int string_7f0a00a7 = 2131361959;
		public static final int string_7f0a007f = 2131361919;
		public static final int string_7f0a0080 = 2131361920;
		public static final int string_7f0a0083 = 2131361923;
		public static final int string_7f0a0082 = 2131361922;
		public static final int string_7f0a0084 = 2131361924;
		public static final int string_7f0a0065 = 2131361893;
		public static final int string_7f0a0085 = 2131361925;
		public static final int string_7f0a0081 = 2131361921;
		public static final int string_7f0a0015 = 2131361813;
		public static final int string_7f0a006f = 2131361903;
		public static final int string_7f0a0089 = 2131361929;
		public static final int string_7f0a008a = 2131361930;
		public static final int string_7f0a0048 = 2131361864;
		public static final int string_7f0a00d1 = 2131362001;
		public static final int string_7f0a0061 = 2131361889;
		public static final int string_7f0a00c2 = 2131361986;
		public static final int string_7f0a001c = 2131361820;
		/**
		 * Suffix 0x000e is 14, so the value is 2131361806. The names ending in 000e and 0014
		 * differ by six in value, not by zero, which is an easy slip when renaming or adding
		 * entries by hand.
		 */
		public static final int string_7f0a000e = 2131361806;
		public static final int string_7f0a0075 = 2131361909;
		public static final int string_7f0a00ce = 2131361998;
		public static final int string_7f0a003b = 2131361851;
		public static final int string_7f0a007e = 2131361918;
		public static final int string_7f0a007c = 2131361916;
		public static final int string_7f0a007d = 2131361917;
		public static final int string_7f0a0019 = 2131361817;
		public static final int string_7f0a001a = 2131361818;
		public static final int string_7f0a0018 = 2131361816;
		public static final int string_7f0a00cf = 2131361999;
		public static final int string_7f0a00b3 = 2131361971;
		public static final int string_7f0a0049 = 2131361865;
		public static final int string_7f0a004a = 2131361866;
		public static final int string_7f0a0099 = 2131361945;
		public static final int string_7f0a0032 = 2131361842;
		public static final int string_7f0a000d = 2131361805;
		public static final int string_7f0a000f = 2131361807;
		public static final int string_7f0a000c = 2131361804;
		public static final int string_7f0a003c = 2131361852;
		public static final int string_7f0a0010 = 2131361808;
		public static final int string_7f0a002c = 2131361836;
		public static final int string_7f0a0042 = 2131361858;
		public static final int string_7f0a0043 = 2131361859;
		public static final int string_7f0a0028 = 2131361832;
		public static final int string_7f0a001b = 2131361819;
		public static final int string_7f0a00bd = 2131361981;
		public static final int string_7f0a00c3 = 2131361987;
		public static final int string_7f0a00bc = 2131361980;
		public static final int string_7f0a0038 = 2131361848;
		public static final int string_7f0a004b = 2131361867;
		public static final int string_7f0a002a = 2131361834;
		public static final int string_7f0a002b = 2131361835;
		public static final int string_7f0a0072 = 2131361906;
		public static final int string_7f0a00a9 = 2131361961;
		public static final int string_7f0a00cd = 2131361997;
		public static final int string_7f0a00cc = 2131361996;
		public static final int string_7f0a00cb = 2131361995;
		public static final int string_7f0a00ac = 2131361964;
		public static final int string_7f0a00ad = 2131361965;
		public static final int string_7f0a001e = 2131361822;
		public static final int string_7f0a001d = 2131361821;
		public static final int string_7f0a002e = 2131361838;
		public static final int string_7f0a0053 = 2131361875;
		public static final int string_7f0a00c8 = 2131361992;
		public static final int string_7f0a000b = 2131361803;
		public static final int string_7f0a0070 = 2131361904;
		public static final int string_7f0a0074 = 2131361908;
		public static final int string_7f0a0071 = 2131361905;
		public static final int string_7f0a0002 = 2131361794;
		public static final int string_7f0a0004 = 2131361796;
		public static final int string_7f0a0095 = 2131361941;
		public static final int string_7f0a00c6 = 2131361990;
		public static final int string_7f0a00b8 = 2131361976;
		public static final int string_7f0a003f = 2131361855;
		public static final int string_7f0a006c = 2131361900;
		public static final int string_7f0a00ae = 2131361966;
		public static final int string_7f0a00af = 2131361967;
		public static final int string_7f0a00b0 = 2131361968;
		public static final int string_7f0a006d = 2131361901;
		public static final int string_7f0a0029 = 2131361833;
		public static final int string_7f0a0011 = 2131361809;
		public static final int string_7f0a005d = 2131361885;
		public static final int string_7f0a0036 = 2131361846;
		public static final int string_7f0a004e = 2131361870;
		public static final int string_7f0a0033 = 2131361843;
		public static final int string_7f0a004f = 2131361871;
		public static final int string_7f0a00c9 = 2131361993;
		public static final int string_7f0a005e = 2131361886;
		public static final int string_7f0a0051 = 2131361873;
		public static final int string_7f0a0012 = 2131361810;
		public static final int string_7f0a0060 = 2131361888;
		public static final int string_7f0a006b = 2131361899;
		public static final int string_7f0a0068 = 2131361896;
		public static final int string_7f0a004c = 2131361868;
		public static final int string_7f0a002d = 2131361837;
		public static final int string_7f0a0047 = 2131361863;
		public static final int string_7f0a00b1 = 2131361969;
		public static final int string_7f0a00b2 = 2131361970;
		public static final int string_7f0a0044 = 2131361860;
		public static final int string_7f0a005c = 2131361884;
		public static final int string_7f0a0030 = 2131361840;
		public static final int string_7f0a0046 = 2131361862;
		public static final int string_7f0a00b6 = 2131361974;
		public static final int string_7f0a0017 = 2131361815;
		public static final int string_7f0a0016 = 2131361814;
		public static final int string_7f0a0086 = 2131361926;
		public static final int string_7f0a0027 = 2131361831;
		public static final int string_7f0a0062 = 2131361890;
		public static final int string_7f0a00d2 = 2131362002;
		public static final int string_7f0a0014 = 2131361812;
		public static final int string_7f0a006e = 2131361902;
		public static final int string_7f0a0058 = 2131361880;
		public static final int string_7f0a0056 = 2131361878;
		public static final int string_7f0a0055 = 2131361877;
		public static final int string_7f0a0057 = 2131361879;
		public static final int string_7f0a00a6 = 2131361958;
		public static final int string_7f0a009a = 2131361946;
		public static final int string_7f0a0022 = 2131361826;
		public static final int string_7f0a0021 = 2131361825;
		public static final int string_7f0a0024 = 2131361828;
		public static final int string_7f0a0023 = 2131361827;
		public static final int string_7f0a0025 = 2131361829;
		public static final int string_7f0a0045 = 2131361861;
		public static final int string_7f0a0092 = 2131361938;
		public static final int string_7f0a0093 = 2131361939;
		public static final int string_7f0a008b = 2131361931;
		public static final int string_7f0a008d = 2131361933;
		public static final int string_7f0a008c = 2131361932;
		public static final int string_7f0a0078 = 2131361912;
		public static final int string_7f0a0091 = 2131361937;
		public static final int string_7f0a0097 = 2131361943;
		public static final int string_7f0a0098 = 2131361944;
		public static final int string_7f0a0077 = 2131361911;
		public static final int string_7f0a0088 = 2131361928;
		public static final int string_7f0a0087 = 2131361927;
		public static final int string_7f0a0079 = 2131361913;
		public static final int string_7f0a0094 = 2131361940;
		public static final int string_7f0a006a = 2131361898;
		public static final int string_7f0a007a = 2131361914;
		public static final int string_7f0a00a2 = 2131361954;
		public static final int string_7f0a008f = 2131361935;
		public static final int string_7f0a008e = 2131361934;
		public static final int string_7f0a0090 = 2131361936;
		public static final int string_7f0a0064 = 2131361892;
		public static final int string_7f0a002f = 2131361839;
		public static final int string_7f0a00c1 = 2131361985;
		public static final int string_7f0a003e = 2131361854;
		public static final int string_7f0a00ba = 2131361978;
		public static final int string_7f0a004d = 2131361869;
		public static final int string_7f0a0076 = 2131361910;
		public static final int string_7f0a00b9 = 2131361977;
		public static final int string_7f0a00bf = 2131361983;
		public static final int string_7f0a00a8 = 2131361960;
		public static final int string_7f0a009b = 2131361947;
		public static final int string_7f0a009c = 2131361948;
		public static final int string_7f0a009f = 2131361951;
		public static final int string_7f0a009e = 2131361950;
		public static final int string_7f0a00a0 = 2131361952;
		public static final int string_7f0a0066 = 2131361894;
		public static final int string_7f0a00a1 = 2131361953;
		public static final int string_7f0a009d = 2131361949;
		/**
		 * This final string field has index 0x00b5, which is 181, giving 2131361973. Fields are
		 * read by name, not by position, so a new string can go at any point in the class, as long
		 * as its suffix and value agree and that index is not already used.
		 */
		public static final int string_7f0a00b5 = 2131361973;
	}
		
	
	/**
	 * Dimension identifiers use the second byte 0x08, with base 2130706432 plus 524288, which is
	 * 2131230720. Fourteen fields cover indices 0x00 through 0x0d once each, listed out of order.
	 */
	public static final class DimenIds {
		
		/**
		 * Example: 0x000d is 13, so 2131230720 plus 13 gives 2131230733. This is the highest
		 * dimension value, yet it is declared first.
		 */
		public static final int dimen_7f08000d = 2131230733;
		public static final int dimen_7f08000c = 2131230732;
		public static final int dimen_7f080003 = 2131230723;
		public static final int dimen_7f080004 = 2131230724;
		public static final int dimen_7f080005 = 2131230725;
		/**
		 * Index zero lies in the middle of the list, and its value equals the base, 2131230720.
		 */
		public static final int dimen_7f080000 = 2131230720;
		public static final int dimen_7f080002 = 2131230722;
		public static final int dimen_7f080007 = 2131230727;
		public static final int dimen_7f080006 = 2131230726;
		public static final int dimen_7f080001 = 2131230721;
		public static final int dimen_7f08000b = 2131230731;
		public static final int dimen_7f080008 = 2131230728;
		public static final int dimen_7f08000a = 2131230730;
		/**
		 * Index 9 gives 2131230729. Together with the other thirteen fields, indices 0 to 13 are
		 * each used exactly once, so the next free index is 0x0e, with value 2131230734.
		 */
		public static final int dimen_7f080009 = 2131230729;
	}
	
	
	/**
	 * This class holds one boolean identifier, with second byte 0x06. 2131099648 minus 2130706432
	 * is 393216, six times 65536, so its hex form is 0x7f060000 and its index is zero. Unlike the
	 * hex-suffixed groups, its name does not spell its value, so the number must be checked
	 * directly whenever anything here changes.
	 */
	public static final class BoolIds {
		
		/**
		 * The entry is identified only by the value 2131099648. Renaming the field changes no
		 * number, but it breaks every caller that reads it by name.
		 */
		public static final int two_panel = 2131099648;
	}
	
	/**
	 * Style identifiers use the second byte 0x0b, with base 2130706432 plus 720896, which is
	 * 2131427328. Twenty-three fields cover indices 0x00 through 0x16 once each, in no numeric
	 * order. At index 0x16, 2131427350 is the largest value anywhere in this file.
	 */
	public static final class StyleIds {
		
		/**
		 * Example: 0x0014 is 20, so 2131427328 plus 20 gives 2131427348.
		 */
		public static final int style_7f0b0014 = 2131427348;
		public static final int style_7f0b0002 = 2131427330;
		public static final int style_7f0b0004 = 2131427332;
		public static final int style_7f0b0003 = 2131427331;
		public static final int style_7f0b0006 = 2131427334;
		public static final int style_7f0b0015 = 2131427349;
		public static final int style_7f0b0013 = 2131427347;
		public static final int style_7f0b0012 = 2131427346;
		public static final int style_7f0b0011 = 2131427345;
		public static final int style_7f0b0007 = 2131427335;
		public static final int style_7f0b0008 = 2131427336;
		public static final int style_7f0b000c = 2131427340;
		public static final int style_7f0b000d = 2131427341;
		public static final int style_7f0b0010 = 2131427344;
		public static final int style_7f0b000f = 2131427343;
		public static final int style_7f0b0016 = 2131427350;
		public static final int style_7f0b0005 = 2131427333;
		public static final int style_7f0b000a = 2131427338;
		public static final int style_7f0b000e = 2131427342;
		public static final int style_7f0b0009 = 2131427337;
		public static final int style_7f0b0001 = 2131427329;
		public static final int style_7f0b000b = 2131427339;
		/**
		 * Index zero of the style group is declared last, and its value equals the base,
		 * 2131427328.
		 */
		public static final int style_7f0b0000 = 2131427328;
	}
	
	/**
	 * Animation identifiers use the second byte 0x04, with base 2130968576, which is 2130706432
	 * plus 262144. The five names are plain words rather than hex suffixes. Their indices follow
	 * the alphabetical order of the names: alpha 0, fadein 1, pop_enter 2, pop_exit 3, translate
	 * 4.
	 */
	public static final class AnimIds {
	
		/**
		 * fadein is 2130968577, one above the base, so its index is 1, even though it is declared
		 * before alpha at index 0.
		 */
		public static final int fadein = 2130968577;
		public static final int alpha = 2130968576;
		/**
		 * translate is 2130968580, the base plus 4, which is the highest animation index. A sixth
		 * entry would take 2130968581.
		 */
		public static final int translate = 2130968580;
		public static final int pop_enter = 2130968578;
		public static final int pop_exit = 2130968579;
	}
	
	/**
	 * Array identifiers use the second byte 0x05, with base 2131034112, which is 2130706432 plus
	 * 327680. Five fields cover indices 0 to 4, declared in the order 2, 1, 0, 3, 4.
	 */
	public static final class ArrayIds {
		
		/**
		 * Example: index 2 gives 2131034112 plus 2, so 2131034114.
		 */
		public static final int array_7f050002 = 2131034114;
		public static final int array_7f050001 = 2131034113;
		public static final int array_7f050000 = 2131034112;
		public static final int array_7f050003 = 2131034115;
		public static final int array_7f050004 = 2131034116;
	}
	
	/**
	 * This class declares no constants, so naming any field through AttrIds fails to compile. The
	 * class can still be referred to as a type.
	 */
	public static final class AttrIds {}
	
	/**
	 * View identifiers use the second byte 0x09, with base 2130706432 plus 589824, which is
	 * 2131296256. The 179 fields carry suffixes from 0x0000 to 0x00b2 and are declared out of
	 * numeric order. Each name holds only the prefix id_ and the hex value.
	 */
	public static final class ViewIds {
		/**
		 * Example: 0x0061 is 97, so 2131296256 plus 97 gives 2131296353. Because the value is a
		 * compile-time constant, a class that used it keeps 2131296353 in its own bytecode until
		 * that class is recompiled, even if this line is edited.
		 */
		public static final int id_7f090061 = 2131296353;
		public static final int id_7f090011 = 2131296273;
		public static final int id_7f090012 = 2131296274;
		public static final int id_7f090036 = 2131296310;
		public static final int id_7f090068 = 2131296360;
		public static final int id_7f090069 = 2131296361;
		public static final int id_7f090028 = 2131296296;
		public static final int id_7f09002e = 2131296302;
		public static final int id_7f090042 = 2131296322;
		public static final int id_7f09006d = 2131296365;
		public static final int id_7f09006c = 2131296364;
		public static final int id_7f090013 = 2131296275;
		public static final int id_7f0900a3 = 2131296419;
		public static final int id_7f0900aa = 2131296426;
		public static final int id_7f09001e = 2131296286;
		public static final int id_7f09001d = 2131296285;
		public static final int id_7f090020 = 2131296288;
		public static final int id_7f09001f = 2131296287;
		public static final int id_7f09001c = 2131296284;
		public static final int id_7f09007b = 2131296379;
		public static final int id_7f090044 = 2131296324;
		public static final int id_7f090091 = 2131296401;
		public static final int id_7f09008b = 2131296395;
		public static final int id_7f090053 = 2131296339;
		public static final int id_7f090066 = 2131296358;
		public static final int id_7f090093 = 2131296403;
		public static final int id_7f09004f = 2131296335;
		public static final int id_7f090021 = 2131296289;
		public static final int id_7f090018 = 2131296280;
		public static final int id_7f0900a6 = 2131296422;
		public static final int id_7f0900a7 = 2131296423;
		public static final int id_7f09009e = 2131296414;
		public static final int id_7f09004e = 2131296334;
		public static final int id_7f09001b = 2131296283;
		public static final int id_7f09009a = 2131296410;
		public static final int id_7f090035 = 2131296309;
		public static final int id_7f090063 = 2131296355;
		/**
		 * Suffix 0x005b is 91, so 2131296256 plus 91 gives 2131296347.
		 */
		public static final int id_7f09005b = 2131296347;
		public static final int id_7f09005f = 2131296351;
		public static final int id_7f090062 = 2131296354;
		public static final int id_7f090084 = 2131296388;
		public static final int id_7f0900a4 = 2131296420;
		public static final int id_7f09002a = 2131296298;
		public static final int id_7f09007d = 2131296381;
		public static final int id_7f0900b1 = 2131296433;
		public static final int id_7f090083 = 2131296387;
		public static final int id_7f09000e = 2131296270;
		public static final int id_7f09000c = 2131296268;
		public static final int id_7f09000d = 2131296269;
		public static final int id_7f09000f = 2131296271;
		public static final int id_7f090002 = 2131296258;
		public static final int id_7f090008 = 2131296264;
		public static final int id_7f090007 = 2131296263;
		public static final int id_7f090005 = 2131296261;
		/**
		 * Index zero of the view group, whose value equals the base, 2131296256.
		 */
		public static final int id_7f090000 = 2131296256;
		public static final int id_7f090001 = 2131296257;
		public static final int id_7f090009 = 2131296265;
		public static final int id_7f090006 = 2131296262;
		public static final int id_7f09000a = 2131296266;
		public static final int id_7f09000b = 2131296267;
		public static final int id_7f090010 = 2131296272;
		public static final int id_7f090003 = 2131296259;
		public static final int id_7f090004 = 2131296260;
		public static final int id_7f090060 = 2131296352;
		public static final int id_7f09006f = 2131296367;
		public static final int id_7f090070 = 2131296368;
		public static final int id_7f090071 = 2131296369;
		public static final int id_7f090072 = 2131296370;
		public static final int id_7f090073 = 2131296371;
		public static final int id_7f090075 = 2131296373;
		public static final int id_7f090076 = 2131296374;
		public static final int id_7f090077 = 2131296375;
		public static final int id_7f090078 = 2131296376;
		public static final int id_7f090079 = 2131296377;
		public static final int id_7f090029 = 2131296297;
		public static final int id_7f09009c = 2131296412;
		public static final int id_7f0900b0 = 2131296432;
		public static final int id_7f090043 = 2131296323;
		public static final int id_7f090045 = 2131296325;
		public static final int id_7f090081 = 2131296385;
		public static final int id_7f090092 = 2131296402;
		public static final int id_7f090030 = 2131296304;
		public static final int id_7f09008e = 2131296398;
		public static final int id_7f09008d = 2131296397;
		public static final int id_7f090097 = 2131296407;
		public static final int id_7f090022 = 2131296290;
		public static final int id_7f090048 = 2131296328;
		public static final int id_7f090056 = 2131296342;
		public static final int id_7f090026 = 2131296294;
		public static final int id_7f090055 = 2131296341;
		public static final int id_7f09003e = 2131296318;
		public static final int id_7f09003d = 2131296317;
		public static final int id_7f09008a = 2131296394;
		public static final int id_7f090054 = 2131296340;
		public static final int id_7f090051 = 2131296337;
		public static final int id_7f090050 = 2131296336;
		public static final int id_7f09004a = 2131296330;
		public static final int id_7f090052 = 2131296338;
		public static final int id_7f09001a = 2131296282;
		public static final int id_7f090032 = 2131296306;
		public static final int id_7f0900a2 = 2131296418;
		public static final int id_7f09002d = 2131296301;
		public static final int id_7f090041 = 2131296321;
		public static final int id_7f090040 = 2131296320;
		public static final int id_7f09003f = 2131296319;
		public static final int id_7f09002f = 2131296303;
		public static final int id_7f090033 = 2131296307;
		public static final int id_7f090025 = 2131296293;
		public static final int id_7f090027 = 2131296295;
		public static final int id_7f090023 = 2131296291;
		public static final int id_7f090015 = 2131296277;
		public static final int id_7f090064 = 2131296356;
		public static final int id_7f09006a = 2131296362;
		public static final int id_7f09006e = 2131296366;
		public static final int id_7f090074 = 2131296372;
		public static final int id_7f09002b = 2131296299;
		public static final int id_7f090034 = 2131296308;
		public static final int id_7f090086 = 2131296390;
		public static final int id_7f090049 = 2131296329;
		public static final int id_7f090067 = 2131296359;
		public static final int id_7f09007e = 2131296382;
		public static final int id_7f09007f = 2131296383;
		public static final int id_7f090080 = 2131296384;
		public static final int id_7f090031 = 2131296305;
		public static final int id_7f090090 = 2131296400;
		public static final int id_7f09008f = 2131296399;
		public static final int id_7f090024 = 2131296292;
		public static final int id_7f090088 = 2131296392;
		public static final int id_7f090019 = 2131296281;
		public static final int id_7f0900a8 = 2131296424;
		public static final int id_7f09007c = 2131296380;
		public static final int id_7f090046 = 2131296326;
		public static final int id_7f09003c = 2131296316;
		public static final int id_7f09003b = 2131296315;
		public static final int id_7f09003a = 2131296314;
		public static final int id_7f090087 = 2131296391;
		public static final int id_7f090095 = 2131296405;
		public static final int id_7f090094 = 2131296404;
		public static final int id_7f090085 = 2131296389;
		public static final int id_7f09005d = 2131296349;
		public static final int id_7f09004b = 2131296331;
		public static final int id_7f090014 = 2131296276;
		public static final int id_7f0900af = 2131296431;
		public static final int id_7f090047 = 2131296327;
		public static final int id_7f09005e = 2131296350;
		public static final int id_7f0900a9 = 2131296425;
		public static final int id_7f090038 = 2131296312;
		public static final int id_7f090039 = 2131296313;
		/**
		 * The highest view index is 0x00b2, which is 178, giving 2131296434.
		 */
		public static final int id_7f0900b2 = 2131296434;
		public static final int id_7f090099 = 2131296409;
		public static final int id_7f09009b = 2131296411;
		public static final int id_7f09007a = 2131296378;
		public static final int id_7f090057 = 2131296343;
		public static final int id_7f090058 = 2131296344;
		public static final int id_7f090059 = 2131296345;
		public static final int id_7f090089 = 2131296393;
		public static final int id_7f09009d = 2131296413;
		public static final int id_7f09009f = 2131296415;
		public static final int id_7f0900a0 = 2131296416;
		public static final int id_7f090082 = 2131296386;
		public static final int id_7f0900a1 = 2131296417;
		public static final int id_7f09005c = 2131296348;
		public static final int id_7f090065 = 2131296357;
		public static final int id_7f090098 = 2131296408;
		public static final int id_7f090016 = 2131296278;
		public static final int id_7f09004d = 2131296333;
		public static final int id_7f090017 = 2131296279;
		public static final int id_7f09004c = 2131296332;
		public static final int id_7f090096 = 2131296406;
		public static final int id_7f09008c = 2131296396;
		public static final int id_7f09006b = 2131296363;
		public static final int id_7f0900ae = 2131296430;
		public static final int id_7f0900ab = 2131296427;
		public static final int id_7f0900ad = 2131296429;
		public static final int id_7f090037 = 2131296311;
		public static final int id_7f0900ac = 2131296428;
		public static final int id_7f09002c = 2131296300;
		public static final int id_7f0900a5 = 2131296421;
		/**
		 * Index 0x005a, or 90, gives 2131296346. To add a view identifier, choose an index not
		 * already used among these suffixes and set the value to 2131296256 plus that index, so
		 * that the name and number stay in step.
		 */
		public static final int id_7f09005a = 2131296346;
	} 
	
	

}
