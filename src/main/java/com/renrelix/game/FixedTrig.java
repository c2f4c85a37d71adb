package com.renrelix.game;

/**
 * Fixed-point helpers with 12 fractional bits, and sine/cosine in fixed-point radians. Uses a sine table for whole
 * degrees 0-90, linearly interpolated in tenths of a degree and mirrored for the other quarters of the circle.
 */

public class FixedTrig {
	private static final int BITS = 12; //number of fractional bits
	private static final int INTPAR_ISNT_0 = 0xfffff000; //mask of the integer part
	private static final int INTPAR_JUST_01 = 0xfff; //mask of the fraction part
	private static final int BITS_TO_ONE = 4096; //1.0 in fixed point
	private static final int CEILING_BIT = 1 << (BITS - 1);
	
	private FixedTrig() {
	}
	
	public static int toFixed(int x) {
		return x << BITS;
	}

	public static int multiply(int num1, int num2) {
		//efficiency case, either one has no fraction part
		if ((num1 & INTPAR_JUST_01) == 0) {
			return (num1 >> BITS) * num2;
		}
		else if ((num2 & INTPAR_JUST_01) == 0) {
			return (num2 >> BITS) * num1;
		}
		boolean shouldModify = (num1 < 0 && num2 > 0) || (num1 > 0 && num2 < 0);
		if (num1 < 0) {
			num1 = -num1;
		}
		if (num2 < 0) {
			num2 = -num2;
		}
		int adjustedBits = 0;
		//scale large values down to keep the partial products in range
		if (num1 > 413695 || num2 > 413695) {
			adjustedBits = 2; //x/4 
		}
		if (num1 > 4100095 || num2 > 4100095) {
			adjustedBits = 4;
		}
		if (num1 > 41025535 || num2 > 41025535) {
			adjustedBits = 6; //x / 64
		}

		if (adjustedBits > 0) {
			//round before scaling down
			int round = 2 << (adjustedBits - 1);
			num1 += round;
			num2 += round;
		}

		//sum of the partial products of integer and fraction parts
		int answer = ((num2 & INTPAR_ISNT_0) >> adjustedBits) * ((num1 & INTPAR_JUST_01) >> adjustedBits);
		answer >>= (BITS - (adjustedBits << 1));
		answer += ((num1 >> BITS) * (num2 >> BITS)) << BITS;
		answer += ((num1 & INTPAR_JUST_01) * (num2 & INTPAR_JUST_01)) >> BITS;
		answer += (((num1 & INTPAR_ISNT_0) >> adjustedBits) * ((num2 & INTPAR_JUST_01) >> adjustedBits))
				>> (BITS - (adjustedBits << 1));
		if (answer < 0) {
			throw new ArithmeticException("Overflow");
		}
		return shouldModify ? -answer : answer;
	}

	public static int fixedToInt(int num) {
		return num >= 0 ? (num + CEILING_BIT) >> BITS : -((-num + CEILING_BIT) >> BITS);
	}

	//sine of whole degrees 0-90 in fixed point
	private static int sineTable[] = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711,
			781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600,
			1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
			2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995,
			3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
			3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872,
			3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065,
			4073, 4080, 4086, 4090, 4093, 4095, 4096};

	private static int interpolateSine(int smallIncrement, int index) {
		if (index <= 0 || index >= 10 || smallIncrement >= 90) {
			return sineTable[smallIncrement]; //no interpolation, so the next table entry is never read out of bounds
		}
		return sineTable[smallIncrement] + ((sineTable[smallIncrement + 1] - sineTable[smallIncrement]) / 10) * index;
	}

	//sine of a mirrored angle given in tenths of a degree, negative tenths give the negated sine
	private static int mirroredSine(int tenths) {
		if (tenths < 0) {
			return -interpolateSine(-tenths / 10, -tenths % 10);
		}
		return interpolateSine(tenths / 10, tenths % 10);
	}

	//returns sine of angle in radians in fixed point format
	public static int sin(int angle) {
		//25736 is 2*pi in fixed point
		while (angle < 0) {
			angle += 25736;
		}
		if (angle > 25736) {
			angle %= 25736;
		}

		//714 is ten degrees in fixed-point radians, so index10 is whole degrees and index100 the tenths
		int index10 = (angle * 10) / 714;
		int index100 = 0;
		//multiples of pi/2 have no tenths
		if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
			index100 = ((angle * 100) / 714) - (index10 * 10);
		}

		//first quarter
		if (index10 <= 90) {
			return interpolateSine(index10, index100);
		}
		else if (index10 <= 180) { //second quarter - mirror of first.
			return mirroredSine((180 - index10) * 10 - index100);
		}
		else if (index10 <= 270) { //third quarter - negated first.
			return -interpolateSine(index10 - 180, index100);
		}
		else { //fourth quarter, negated mirror of first
			return -mirroredSine((360 - index10) * 10 - index100);
		}

	}

	public static int cos(int angle) {
		//shift by pi/2
		return sin(angle + 6434);
	}

	//converts fixed-point degrees to fixed-point radians
	public static int toRadians(int angle) {
		int divisor = 180 << BITS;

		if (divisor != BITS_TO_ONE) {
			//efficiency case  
			if ((divisor & INTPAR_JUST_01) == 0) {
				angle /= divisor >> BITS;
			}
			else {
				boolean shouldModify = false;
				if (angle < 0) {
					angle = -angle;
					shouldModify = true;
				}
				if (divisor < 0) {
					divisor = -divisor;
					shouldModify = !shouldModify;
				}
				int adjustedBits = 0;
				//scale large values down to keep the shifted dividend in range
				if (angle > 413695) {
					adjustedBits = 3;
				}
				if (angle > 4100095) {
					adjustedBits = 4;
				}
				if (angle > 8257535) {
					adjustedBits = 6; //x / 64
				}
				if (angle > 32833535) {
					adjustedBits = 8;
				}
				if (angle > 132120575) {
					adjustedBits = 10;
				}

				if (adjustedBits > 0) {
					//round before scaling down
					int round = 2 << (adjustedBits - 1);
					angle += round;
					divisor += round;
				}

				int answer = (angle << (BITS - adjustedBits)) / (divisor >> adjustedBits);
				angle = shouldModify ? -answer : answer;
			}
		}
		return multiply(angle, 12868); //approx. pi in fixed point
	}
}
