/*
 * Evaluates integer expressions in long arithmetic by recursive descent. An optional leading
 * assignment of the form name = expression stores the result in a variable table that persists
 * across calls. nextToken scans one token into the token and tokenType fields. Each parse method
 * expects the current token to be its first one and leaves the token that follows it, so the chain
 * parseSum, parseTerm, parsePower, parseAtom sets precedence from lowest to highest. Malformed
 * input, and division or remainder by zero, raise IllegalArgumentException with one of the two
 * stored messages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ExpressionEvaluator
{
	public ExpressionEvaluator()
	{
		variables = new Hashtable();
	}
	
	/**
	 * Synchronized because the scanner state lives in fields. Anything left before the end marker
	 * after parsing is an error, so "1 2" fails.
	 */
	public final synchronized long evaluate(String text)
	{
		expression = text;
		position = 0;
		nextToken();
		
		if (token.equals(END))
			throw new IllegalArgumentException(errorMessages[0]);
		
		long sum = 0;
		if (tokenType == TYPE_NAME)
		{
			String name = new String(token);
			int type = tokenType;
			nextToken();
			if (token.equals(OP_EQUALS))
			{
				nextToken();
				sum = parseSum();
				variables.put(name, new Long(sum));
			}
			else
			{
				if (token != END)
					position -= token.length();
				token = new String(name);
				tokenType = type;
				sum = parseSum();
			}
		}
		else
			sum = parseSum();
		
		if (token.equals(END) == false)
			throw new IllegalArgumentException(errorMessages[0]);
		else
			return sum;
	}
	
	/**
	 * Returns a snapshot of the assigned names in the table's enumeration order.
	 */
	public final String[] getVariableNames()
	{
		Enumeration entries = variables.keys();
		Vector ids = new Vector();
		while (entries.hasMoreElements())
			ids.addElement(entries.nextElement());
		String[] names = new String[ids.size()];
		ids.copyInto(names);
		return names;
	}
	
	/**
	 * Left-associative, so "10 - 3 - 2" gives 5. The end marker's first character is not an
	 * operator, so the loop stops there.
	 */
	private long parseSum()
	{
		long sum = parseTerm();
		while (true)
		{
			char op = token.charAt(0);
			if (op != '+' && op != '-')
				return sum;
			nextToken();
			long term = parseTerm();
			switch (op)
			{
				case '+':
					sum += term;
					break;
				case '-':
					sum -= term;
			}
		}
	}
	
	/**
	 * Division and remainder truncate toward zero as Java long arithmetic does: -7 / 2 gives -3
	 * and -7 % 2 gives -1.
	 */
	private long parseTerm()
	{
		long sum = parsePower();
		while (true)
		{
			char op = token.charAt(0);
			if (op != '*' && op != '/' && op != '%')
				return sum;
			nextToken();
			long term = parsePower();
			switch (op)
			{
				case '*':
					sum *= term;
					break;
				case '/':
					if (term == 0)
						throw new IllegalArgumentException(errorMessages[1]);
					sum /= term;
					break;
				case '%':
					if (term == 0)
						throw new IllegalArgumentException(errorMessages[1]);
					sum %= term;
			}
		}
	}
	
	/**
	 * At most one leading sign is taken, and it applies to the base before ^ is seen, so "-2^2"
	 * gives 4. The exponent is parsed by recursion, which makes ^ right-associative: "2^3^2" is
	 * 2^9 = 512.
	 */
	private long parsePower()
	{
		long result = 0;
		String sign = "";
		if (tokenType == TYPE_OPERATOR && (token.equals(OP_POS) || token.equals(OP_NEG)))
		{
			sign = token;
			nextToken();
		}
		
		if (token.equals(OP_LEFT))
		{
			nextToken();
			result = parseSum();
			if (token.equals(OP_RIGHT))
				nextToken();
			else
				throw new IllegalArgumentException(errorMessages[0]);
		}
		else
			result = parseAtom();
		
		if (sign.equals(OP_NEG) == true)
			result = -result;
		
		if (token.equals(OP_EXP))
		{
			nextToken();
			long exp = parsePower();
			long value = result;
			// A negative exponent gives 0 unless the base is 1 or -1; for -1 the exponent's parity
			// picks the sign, so (-1)^-3 gives -1.
			if (exp < 0)
			{
				result = Math.abs(value) != 1 ? 0 : exp % 2 == 0 ? 1 : value;
			}
			else if (exp == 0)
			{
				result = 1;
			}
			else
			{
				// Multiplies exp - 1 times; results beyond the long range wrap without error.
				result = value;
				for (long i = exp - 1; i > 0; i--)
					result *= value;		
			}
		}
		return result;
	}
	
	/**
	 * Names not yet assigned read as 0. A digit token that Long.parseLong rejects, such as "12ab"
	 * or a number beyond the long range, is reported as a syntax error.
	 */
	private long parseAtom()
	{
		long value = 0;
		switch (tokenType)
		{
			case TYPE_NAME:
			{
				String name = token;
				Long x = (Long)variables.get(name);
				if (x != null)
					value = x.longValue();
				else
					value = 0L;
				nextToken();
				break;
			}
			case TYPE_INTEGER:
			{
				try
				{
					value = Long.parseLong(token);
				}
				catch (NumberFormatException ex)
				{
					throw new IllegalArgumentException(errorMessages[0]);
				}
				nextToken();
				break;
			}
			default:
				throw new IllegalArgumentException(errorMessages[0]);
		}
		
		return value;
	}
	
	/**
	 * Skips spaces only. A name starts with a letter, '_' or '$', and a number starts with a
	 * digit. Either one runs to the next operator or space, so any later characters join it. Any
	 * other first character is an error.
	 */
	private void nextToken()
	{
		token = "";
		tokenType = TYPE_NONE;
		while (position < expression.length() && expression.charAt(position) == ' ')
			position++;
		
		if (position == expression.length())
		{
			token = END;
			return;
		}
		
		char c = expression.charAt(position);
		if (isOperator(c) == true)
		{
			token += c;
			position++;
			tokenType = TYPE_OPERATOR;
		}
		else if (c == '_' || c == '$' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
		{
			do
			{
				token += c;
				position++;
			} while (position < expression.length() && isOperator(c = expression.charAt(position)) == false && c != ' ');
			tokenType = TYPE_NAME;
		}
		else if (Character.isDigit(c) == true)
		{
			do
			{
				token += c;
				position++;
			} while (position < expression.length() && isOperator(c = expression.charAt(position)) == false && c != ' ');
			tokenType = TYPE_INTEGER;
		}
		else
			throw new IllegalArgumentException(errorMessages[0]);
	}
	
	private static boolean isOperator(char c)
	{
		return "+-*/%^=()".indexOf(c) != -1;			
	}
	
	private Hashtable variables;
	private String expression;
	private int position;
	
	private int tokenType;
	private String token;
	
	static private final String[] errorMessages = { "\u8868\u8fbe\u5f0f\u9519\u8bef", "\u7b97\u672f\u9519\u8bef" };
	static private final String OP_EQUALS = "=";
	static private final String OP_NEG = "-";
	static private final String OP_POS = "+";
	static private final String OP_LEFT = "(";
	static private final String OP_RIGHT = ")";
	static private final String OP_EXP = "^";
	/**
	 * Sentinel placed in token once the input is exhausted.
	 */
	static private final String END = "\ufffd\ufffd";
	static private final int TYPE_NONE = 0;
	static private final int TYPE_OPERATOR = 1;
	static private final int TYPE_NAME = 2;
	static private final int TYPE_INTEGER = 3;
}
