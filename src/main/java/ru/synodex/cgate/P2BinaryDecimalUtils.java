/*
 * Precomputes lookup tables so that a base-100 digit times a power of 100 is read rather than
 * computed, in double, long and BigDecimal form. The static initializer fills every table once,
 * and the getters only index into them. Each row is a multiplier from 0 to 99 and each column a
 * power step. The signed getters map a negative exponent e to column -e-1 of the minus table, so
 * for in-range indices the result is base * 100^exponent.
 */
package ru.synodex.cgate;

import java.math.BigDecimal;

/**
 * Initiate BigDecimal[mantissa][power], double[mantissa][power], long[mantissa][power] arrays for fast work with binary numbers 
 */
class P2BinaryDecimalUtils {
	
	// maximum number of 10 power in MANTISSA field
	  private static final int initMaxPowerPlusDouble = 32;
	  private static final int initMaxPowerMinusDouble = 32;

	  private static final int initMaxPowerPlusDecimal = 63;
	  private static final int initMaxPowerMinusDecimal = 63;

	  /**
	   * Single -1 instance returned by getMinusOneDecimal.
	   */
	  private static final BigDecimal minusOneBigDecimal = BigDecimal.valueOf(-1);
	  
	  private static final double tenDoublePow2 = 100.0;
	  
	  /**
	   * Row count of every table, covering the multipliers 0..99; a base outside 0..99 makes any
	   * getter throw ArrayIndexOutOfBoundsException.
	   */
	  private static final int numByte = 0x64; //100
	  
	  private static final BigDecimal[] bigDecimalNumbers = new BigDecimal[numByte];

	  // maximum number of pairs (10 power; mantissa)
	  private static final int initMaxPowerPlusDecimalPairs = 32;
	  private static final int initMaxPowerMinusDecimalPairs = 32;
	  
	  /**
	   * The double and long tables have 16 columns, so their signed getters accept exponents
	   * -16..15; the BigDecimal tables have 32 columns, covering -32..31.
	   */
	  private static final int initMaxPowerPlusDoublePairs = 16;
	  private static final int initMaxPowerMinusDoublePairs = 16;
	  
	  private static final double[][] doubleTenPowersPlusArray = new double[numByte][initMaxPowerPlusDoublePairs];

	  private static final double[][] doubleTenPowersMinusArray = new double[numByte][initMaxPowerMinusDoublePairs]; 

	  private static final long[][] longTenPowersPlusArray = new long[numByte][initMaxPowerPlusDoublePairs];

	  private static final long[][] longTenPowersMinusArray = new long[numByte][initMaxPowerMinusDoublePairs]; 	 

	  private static final BigDecimal[][] bigDecimalTenPowersPlusArray = new BigDecimal[numByte][initMaxPowerPlusDecimalPairs];

	  private static final BigDecimal[][] bigDecimalTenPowersMinusArray = new BigDecimal[numByte][initMaxPowerMinusDecimalPairs]; 

	  static {
		  // Runs once when the class is initialized, before any static getter can execute, so
		  // getters always see filled tables.
		  initTenPowerData();
	  }
	  
	  private static void initTenPowerData() {
		  // Each column step multiplies by 100, which is two decimal digits; for example, column 3
		  // of row 1 holds 100^3 = 10^6.
		  BigDecimal base = BigDecimal.TEN;
		  base = base.multiply(base); // 100

		  //initializing bigDecimalNumbers array for numbers to perform fast conversion
		  for (int i=0; i<numByte; i++)
		  {
		      bigDecimalNumbers[i] = BigDecimal.valueOf(i);
		  }

		  // initializing double arrays doubleTenPowersPlusArray

		  int mantissa = 1; // starting position

		  // Row 1 holds the plain powers 100^p and is filled first, because rows 2..99 are derived
		  // by scaling it; running the mantissa loop first would scale zeros.
		  doubleTenPowersPlusArray[mantissa][0] = 1.0;

		  // for 0.0 final value is always zero
		  doubleTenPowersPlusArray[0][0]=0.0;

		  // loop for 100^power
		  for (int power=1; power<initMaxPowerPlusDoublePairs; power++)
		  {
			doubleTenPowersPlusArray[mantissa][power]=doubleTenPowersPlusArray[mantissa][power-1] * tenDoublePow2;
			doubleTenPowersPlusArray[0][power]=0.0;
		  }

		  // loop for mantissa
		  for (mantissa=2; mantissa<numByte; mantissa++)
			  for (int power=0; power<initMaxPowerPlusDoublePairs; power++)
			    {
				  // For example, row 7, column 2 is 7 * 10000.0 = 70000.0.
				  doubleTenPowersPlusArray[mantissa][power] = mantissa * doubleTenPowersPlusArray[1][power];
			    }

		  //initalizing long array longTenPowersPlusArray

		  for (mantissa=0; mantissa<numByte; mantissa++)
			  for (int power=0; power<initMaxPowerPlusDoublePairs; power++)
			    {
				  // Under narrowing from double to long, values above Long.MAX_VALUE saturate to
				  // Long.MAX_VALUE; 10 * 100^9 = 10^19 is already such a value.
				  longTenPowersPlusArray[mantissa][power] =(long)doubleTenPowersPlusArray[mantissa][power];
			    }


		  // initializing double arrays doubleTenPowersMinusArray

		  mantissa = 1; // starting position

		  // Column p of the minus table holds m * 100^-(p+1), so column 0 is already one step
		  // below 1; this offset is why the signed getters read column -exponent-1.
		  doubleTenPowersMinusArray[mantissa][0] = 1.0/tenDoublePow2;

		  // for 0.0 final value is always zero
		  doubleTenPowersMinusArray[0][0]=0.0;

		  // loop for 100^power
		  for (int power=1; power<initMaxPowerMinusDoublePairs; power++)
		  {
			doubleTenPowersMinusArray[mantissa][power]=doubleTenPowersMinusArray[mantissa][power-1] / tenDoublePow2;
			doubleTenPowersMinusArray[0][power]=0.0;
		  }

		  // loop for mantissa
		  for ( mantissa=2; mantissa<numByte; mantissa++)
			  for (int power=0; power<initMaxPowerMinusDoublePairs; power++)
			    {
				  doubleTenPowersMinusArray[mantissa][power] = mantissa * doubleTenPowersMinusArray[1][power];
			    }

		  //initalizing long array longTenPowersMinusArray

		  for ( mantissa=0; mantissa<numByte; mantissa++)
			  for (int power=0; power<initMaxPowerMinusDoublePairs; power++)
			    {
				  // Casting truncates toward zero, so a fraction such as 99 * 0.01 = 0.99 is
				  // stored as 0.
				  longTenPowersMinusArray[mantissa][power] =(long)doubleTenPowersMinusArray[mantissa][power];
			    }

		  // initializing BigDecimal arrays bigDecimalTenPowersPlusArray

		  mantissa = 1; // starting position

		  bigDecimalTenPowersPlusArray[mantissa][0] = BigDecimal.ONE;

		  // for 0.0 final value is always zero
		  bigDecimalTenPowersPlusArray[0][0]=BigDecimal.ZERO;

		  // loop for 100^power
		  for (int power=1; power<initMaxPowerPlusDecimalPairs; power++)
		  {
			bigDecimalTenPowersPlusArray[mantissa][power]=bigDecimalTenPowersPlusArray[mantissa][power-1].multiply ( base );
			// Row 0 is set explicitly because BigDecimal arrays start out null, unlike the double
			// rows, which default to 0.0; without it getTenPowDecimal(e, 0) would return null.
			bigDecimalTenPowersPlusArray[0][power]=BigDecimal.ZERO;
		  }

		  // loop for mantissa
		  for (mantissa=2; mantissa<numByte; mantissa++)
			  for (int power=0; power<initMaxPowerPlusDecimalPairs; power++)
			    {
				  // Row m is row 1 times the cached BigDecimal m; for example, row 25, column 1 is
				  // 100 * 25 = 2500.
				  bigDecimalTenPowersPlusArray[mantissa][power] = bigDecimalTenPowersPlusArray[1][power].multiply( bigDecimalNumbers[mantissa] );
			    }

		  // initializing BigDecimal arrays bigDecimalTenPowersMinusArray

		  mantissa = 1; // starting position

		  // 1/100 has a terminating expansion, so the divide with no MathContext gives exactly
		  // 0.01 and does not throw; each further division by 100 also terminates.
		  bigDecimalTenPowersMinusArray[mantissa][0] = BigDecimal.ONE.divide(base);

		  // for 0.0 final value is always zero
		  bigDecimalTenPowersMinusArray[0][0]=BigDecimal.ZERO;

		  // loop for 100^power
		  for (int power=1; power<initMaxPowerMinusDecimalPairs; power++)
		  {
			bigDecimalTenPowersMinusArray[mantissa][power]=bigDecimalTenPowersMinusArray[mantissa][power-1].divide ( base );
			bigDecimalTenPowersMinusArray[0][power]=BigDecimal.ZERO;
		  }

		  // loop for mantissa
		  for (mantissa=2; mantissa<numByte; mantissa++)
			  for (int power=0; power<initMaxPowerMinusDecimalPairs; power++)
			    {
				  bigDecimalTenPowersMinusArray[mantissa][power] =
					  bigDecimalTenPowersMinusArray[1][power].multiply( bigDecimalNumbers[mantissa] );
			    }
	  }
	  
	    //Get base * 100^exponent
	    public static double getTenPowDoublePlus(int exponent,int base) {
	    	return doubleTenPowersPlusArray[base][exponent];
	    }
	    
	    public static double getTenPowDoubleMinus(int exponent,int base) {
	    	return doubleTenPowersMinusArray[base][exponent];
	    }
	    
	    public static double getTenPowDouble(int exponent,int base) {
	        if(exponent>=0) 
	        	return getTenPowDoublePlus(exponent,base); 
	        int exp = -exponent;
	        // For example, exponent -2 with base 5 reads column 1 of the minus table, about 5 *
	        // 100^-2 = 0.0005.
	        return getTenPowDoubleMinus(exp-1, base);
	    }

	    //Long
	    public static long getTenPowLongPlus(int exponent,int base) {
	    	return longTenPowersPlusArray[base][exponent];
	    }
	    
	    public static long getTenPowLongMinus(int exponent,int base) {
	    	return longTenPowersMinusArray[base][exponent];
	    }
	    
	    public static long getTenPowLong(int exponent,int base) {
	        if(exponent>=0) 
	        	return getTenPowLongPlus(exponent, base);
	        int exp = -exponent;
	        // Every negative exponent gives a fraction below 1 for each base in 0..99, and the
	        // long table holds that fraction truncated to 0.
	        return getTenPowLongMinus(exp-1, base);
	    }

	    //BigDecimal
	    public static BigDecimal getTenPowDecimalPlus(int exponent,int base) {
	    	return bigDecimalTenPowersPlusArray[base][exponent];
	    }
	    
	    public static BigDecimal getTenPowDecimalMinus(int exponent,int base) {
	    	return bigDecimalTenPowersMinusArray[base][exponent];
	    }
	    
	    public static BigDecimal getTenPowDecimal(int exponent,int base) {
	        if(exponent>=0) 
	        	return getTenPowDecimalPlus(exponent, base);
	        int exp = -exponent;
	        // The decimal tables cover exponents -32..31; below -32 the index is out of bounds.
	        return getTenPowDecimalMinus(exp-1, base);
	    }  
	    
	    //BigDecimal base
		public static BigDecimal getDecimal(int base) {
			// Returns the BigDecimal for 0..99 cached by the initializer.
			return bigDecimalNumbers[base];
		}
		
		public static BigDecimal getMinusOneDecimal() {
			return minusOneBigDecimal;
		}    
	    
}
