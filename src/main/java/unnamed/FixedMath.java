/*
 * Signed 32-bit fixed-point arithmetic with 12 fraction bits, so the raw value 4096 means 1.0 and
 * whole numbers fit only in [-524288, 524287]. multiply and divide work on absolute values and
 * shift both operands right while either is too large to fit. They then shift the result back up,
 * so large inputs lose precision. Rounding, sqrt and sin are all built on divide and multiply, and
 * sin and cos read pi from CURRENT_PI. sqrtLong is a separate integer square root on long values.
 */
package unnamed;

public abstract class FixedMath {
   
	/* 私有常量 */
	// 常量和变量用于定义定点数格式
	
    private static int FRACTION_BITS;         // 小数部分所占的位数
    /**
     * Raw value of 1.0 is 4096, so 2.5 is stored as 10240.
     */
    private static int ONE;                   // 浮点数为1.0时的定点值
    private static int FRACTION_MASK;         // 小数部分的掩码
    private static int ZERO;                  // 定点数的零值
    private static int PI;                    // 圆周率PI
    private static int[] EXP_TABLE;           // e的0至4次幂


   static{
    	FRACTION_BITS = 12;
    	ONE =  1 << FRACTION_BITS;
    	FRACTION_MASK = ONE-1;
    	ZERO = 0;
    	// 12868 divided by ONE gives about 3.1416.
    	PI = 3217*4;
    	EXP_TABLE = new int[] {
    	    ONE, 11134,30266,  82270,  223636
    	};
   }
  
   /**
    * Static initializers run in source order, so this copy sees the PI set by the block above;
    * placed before that block it would read 0.
    */
   private static int CURRENT_PI = PI;
   
   
   /* 
    * 可以被应用程序代码直接调用的函数：将一个定点数转换
    * 为一个普通的整数,在转换中采用“四舍五入”方式
    */
   public static int roundToInt(int number) {
       // Rounds half away from zero: 0.5 is added to the magnitude, which is then shifted down and
       // the sign put back, so 1.5 (6144) gives 8192 >> 12 = 2 and -1.5 gives -2.
       return number < 0 ?
          -(addRoundingOffset(-number, 0) >> FRACTION_BITS) :     // 负数
           addRoundingOffset( number, 0) >> FRACTION_BITS;        // 正数
   }

   // 将一个整数转换为定点数格式
   public static int toFixed(int i){
           return i << FRACTION_BITS;
   }
   
   // 取两者中的较大值
   private static int max(int a, int b) {
        return a < b ? b : a;
    }
    /* 
     * 在一个定点小数上增加0.5的偏移量以便实现四舍五入，
     * 负数则减去0.5。
     */
    private static int addRoundingOffset(int i, int unused){
    	// divide sees a whole-number divisor (10.0) and returns 20480 / 10 = 2048, which is 0.5;
    	// the second parameter is ignored.
    	return i + (i < 0?
    	-divide(5<<FRACTION_BITS, 10<<FRACTION_BITS):
    		divide(5<<FRACTION_BITS, 10<<FRACTION_BITS));
    }
   
    /* 
     * 可以被应用程序直接调用的定点数乘法：两个定点数相乘
     */
    public static int multiply(int num1, int num2){
        boolean negative = false;              // 是否有负数
        int bufShift = FRACTION_BITS; 			// 保持对左移位数
        int bufMask = FRACTION_MASK;			// 小数掩码
        
        // A whole-number operand is shifted down to a plain integer and multiplied directly, with
        // no precision loss.
        if ((num1 & bufMask) == 0) {			// 如果第一个数的尾数为0
        	return (num1 >> bufShift) * num2;	// 只返回整数乘积
        }
        if ((num2 & bufMask) == 0) {			// 如果第二个数的尾数为0
         	return num1 * (num2 >> bufShift);	// 也只返回整数乘积
         }
        
        if (((num1 < 0) && (num2 > 0)) ||
            ((num1 > 0) && (num2 < 0))){
                negative = true;       // 标记结果为负数
        }
        
        if (num1 < 0){
            num1 = -num1;
        }
        if (num2 < 0){
            num2 = -num2;
        }
        
        // 界限值随剩余可用位数变化
        while (max(num1, num2) >= 1 << (31 - bufShift)){	// 当有其中一个值大于界限值则减小位数变小
            num1 >>= 1;         				// 用有符号右移，动态改变计数值位数得到最大化
            num2 >>= 1;							// 尽量将数截断的值。最大位数相同时应当处于同
            bufShift--;							// 一个右移操作，同时对掩码变小。
            bufMask >>= 1;
        }
        
        // 整数部分相乘
        int result = ((num1 >> bufShift) * (num2 >> bufShift))<< bufShift;
        
        // 小数部分相乘及交叉乘积
        result += ((((num1 & bufMask) * (num2& bufMask)) >> bufShift))+
        	(((num1 & ~bufMask) * (num2 & bufMask)) >> bufShift) +
        	(((num1 & bufMask) * (num2 & ~bufMask)) >> bufShift);
        result <<= (FRACTION_BITS - bufShift);
        if (result < 0){
            throw new ArithmeticException("Overflow");
        }
        return negative ? -result : result;    // 决定输出结果的正负
    }


    /* 定点数除法 */
    public static int divide(int dividend, int divisor) {
    	
    	boolean negative = false;
    	int result = 0;
    	try{
	        int bufShift = FRACTION_BITS;
	        if(divisor == ONE) return dividend;
	        // The dividend is divided by a plain integer; a zero divisor also lands here and
	        // throws, and the catch makes the method return 0.
	        if ((divisor & FRACTION_MASK) == 0 ) return (dividend / (divisor>>bufShift));
	        if (((dividend < 0) && (divisor > 0)) ||
	            ((dividend > 0) && (divisor < 0))){
	    		negative = true;
	    	}
	        
	        if (dividend < 0) dividend = -dividend;
	        if (divisor< 0) divisor = -divisor;
	        
	        // Keeps dividend << bufShift within 31 bits; for 1.0 / 1.5, (4096 << 12) / 6144 =
	        // 2730, about 0.6665.
	        while (max(dividend, divisor ) >= 1 << (31 - bufShift)){
	        	dividend >>= 1;
	        	divisor >>= 1;
	            bufShift--;
	        }
	        result = (dividend << bufShift) / divisor;
	        result <<= (FRACTION_BITS - bufShift);
	    	}
	    	catch(Exception e) {e.printStackTrace();}
    	return negative ? -result : result;
    }

    /* 两个定点数相减，没有溢出检测 */
    public static int subtract(int v1, int v2){
            return v1 - v2;
    }

   /*
    * 可以被应用程序调用的函数：求定点数的平方根
    */
   // 牛顿迭代法（牛顿法）
   // 该求根方法的基本想法是一种逐步近似的迭代过程，开始选一个初值，然后用递推公式反复改善初值，得到一系
   // 列的近似根。由于这种方法是将非线性方程线性化的一种方法，所以从收敛性看，这种方法在单根(至少二阶导
   // 数存在)附近是平方收敛的，而在重根附近只是线性收敛。
    public static int sqrt(int num) {
    	if (num < 0){
            throw new ArithmeticException("Bad Input");
        } else if (num == 0){
            return 0;
        }
       int estimate = num; 			// 定义一个平方根的初值
       estimate += ONE;
       estimate >>= 1;				// 取 (num + 1) / 2 作为初值
       // Newton step x = (x + num/x) / 2, run 16 times; for 4.0 (16384) the estimates go 10240,
       // 8396, 8194, 8192 and then stay.
       for (int i = 0; i < 16; i++) {			// 反复改善进行迭代
          estimate += divide(num, estimate);
          estimate >>= 1;
       }
       if (estimate < 0) {
          throw new ArithmeticException("Overflow");
       }
       return estimate;
    }

    /* 
     * 可以被应用程序调用的函数：求三角函数的正弦值,在[-2PI, 2PI]有效
     */
    public static int sin(int angle){
        // Multiplies by 180/pi (about 57.3) to get degrees, then folds into [0, 360) because %
        // keeps the dividend's sign.
        angle = multiply(angle, divide(toFixed(180), CURRENT_PI));
        angle %= toFixed(360);
        if (angle < 0){
            angle += toFixed(360);
        }
        // The two folds map the angle into [-90, 90) with the same sine.
        if (angle >= 90 << FRACTION_BITS && angle < 270 << FRACTION_BITS){
            angle = (180 << FRACTION_BITS) - angle;             // PI - a
        }
        if (angle >= 270 << FRACTION_BITS && angle < 360 << FRACTION_BITS){
            angle = - ((360 << FRACTION_BITS) - angle);             // a - 2PI
        }
        
        int x = angle / 90;
        int x2 = multiply(x, x);
        // Odd polynomial in x by Horner's rule; 6434 is half of PI's raw value. At 90 degrees x is
        // exactly ONE, so every multiply takes its whole-number shortcut, giving 6434 - 2646 + 326
        // - 18 = 4096, i.e. 1.0.
        int result = multiply(multiply(multiply(multiply(-18, x2) + 326, x2) - 2646, x2) + 6434, x);
        return result;
    }

    /* 
     * 可以被应用程序直接调用的函数：求余弦值,在[-2PI, 2PI]有效
     */
    public static int cos(int radians){
        // Uses cos(a) = sin(pi/2 - a).
        return sin(CURRENT_PI / 2 - radians);
    }

/**
* 长整型平方根：逐位求取整数平方根
*/
public static long sqrtLong(long value) {
    long bit,
    root = 0,
    remainder = value;

    int shift = 62;

    // bit walks down the even powers of two from 2^62 and root ends as the floor of the square
    // root; for a negative value the test never passes and 0 is returned.
    for(bit = (long)1 << shift; bit > 0; bit >>= 2) {
        if (remainder >= root + bit) {
            remainder -= (root + bit);
            root = (root >> 1) + bit;
         } 
        else
            root >>= 1;
    }
    return root;
   }

}
