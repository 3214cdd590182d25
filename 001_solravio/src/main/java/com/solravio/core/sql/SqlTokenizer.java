package com.solravio.core.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SqlTokenizer handles sql string partition to tokens. A token is part of sql enclosed two single
 * or double quotes; or a scope that consisted of single parenthesis or a query: enclosed by parenthesis.
 *
 */
public class SqlTokenizer implements SqlKeywords {

  protected static final char OPEN_PAREN = '(';
  protected static final char CLOSE_PAREN = ')';
  protected static final char ESCAPE_CHAR = '\\';
  protected static final char SINGLE_QUOTE = '\'';
  protected static final char DOUBLE_QUOTE = '"';

  /**
   *  sql this object operates on
   */
  protected String rawSql = null;
  /**
   *  collection of single quote positions
   */
  protected ArrayList singleQuotePositions = new ArrayList();
  /**
   *  collection of double quote positions
   */
  protected ArrayList doubleQuotePositions = new ArrayList();
  /**
   *  collection of open praenthesis positions
   */
  protected ArrayList openParenPositions = new ArrayList();
  /**
   *  collection of close parenthesis positions
   */
  protected ArrayList closeParenPositions = new ArrayList();

  /**
   *  Constractor fills quotes and parenthesis lists
   */
  public SqlTokenizer(final String rawSql) throws SqlValidationException {
    // Null or empty sql leaves every position list empty.
    this.rawSql = rawSql;
    if (rawSql != null && rawSql.length() > 0) {
      // here we scan quotes and perenthesis positions
      scanQuotes();
      // Parentheses are scanned after quotes because isInQuotes needs the quote lists to be
      // complete.
      scanParentheses();
    }
  }

  /**
   * Scan single and double quotes in the sql from its start, fills same named
   * collections
   */
  private void scanQuotes() throws SqlValidationException {
    // Starting at -1 makes the first search cover index 0.
    scanQuotesFrom(-1);
  }
  /**
   * Scan single and double quotes in the sql after given position, fills same named
   * collections
   *
   * @param fromPosition - position after which the search starts
   */
  private void scanQuotesFrom(final int fromPosition) throws SqlValidationException {
    int endPosition = fromPosition;
    while (true) {
    int singleQ = rawSql.indexOf(SINGLE_QUOTE, endPosition + 1);
    int doubleQ = rawSql.indexOf(DOUBLE_QUOTE, endPosition + 1);
    if (singleQ == -1 && doubleQ == -1) {
      return;
    }

    // A missing quote kind becomes MAX_VALUE so it never wins the comparison below.
    singleQ = (singleQ == -1) ? Integer.MAX_VALUE : singleQ;
    doubleQ = (doubleQ == -1) ? Integer.MAX_VALUE : doubleQ;
    // Whichever quote kind appears first owns the text up to its close. Quotes of the other kind
    // inside it are never recorded, e.g. the double quote in 'a"b'.
    if (singleQ < doubleQ) {
      singleQuotePositions.add(new Integer(singleQ));
      endPosition = scanQuotedToken(singleQ, SINGLE_QUOTE, singleQuotePositions);
    } else {
      doubleQuotePositions.add(new Integer(doubleQ));
      endPosition = scanQuotedToken(doubleQ, DOUBLE_QUOTE, doubleQuotePositions);
    }
    // Scanning resumes after the closing quote.
    }
  }

  /**
   * Find the corrisponding end of a token beginned at given position.
   * Stores the end into given tokens list.
   *
   * @param startPosition - position after which the closing delimiter is searched
   * @param delimiter - quotes type used as delimiter
   * @param tokensStore - ArrayList to store the end position
   * @return the end position
   */
  private int scanQuotedToken(int startPosition, final char delimiter, final ArrayList tokensStore)
          throws SqlValidationException {

    int pos = rawSql.indexOf(delimiter, startPosition + 1);
    if (pos == -1) {
      // An opening quote without a close rejects the whole sql.
      throw new SqlValidationException("Opened token could not not be closed,"
              + " delimieter is: " + delimiter + ", last position is: " + startPosition
              + ", rawSql is: " + rawSql);
    }

    // A doubled delimiter inside a token is an escaped quote, not the close. In 'it''s' the quote
    // at 3 is followed by one at 4, so the search resumes at 5 and the close is stored at 6.
    // Testing the last index first keeps charAt in range.
    if (pos == rawSql.length() - 1 || rawSql.charAt(pos + 1) != delimiter) {
      tokensStore.add(new Integer(pos));
      return pos;
    } // if
    else { // seems to be an escaped char, ignore it
      return scanQuotedToken(pos + 1, delimiter, tokensStore);
    } // else
  }


  /**
   * Find open and close paranthesis collecions.
   */
  private void scanParentheses() throws SqlValidationException {
    int p = -1;
    // search open parenthasis
    while ((p = rawSql.indexOf(OPEN_PAREN, p + 1)) >= 0) {
      if (!isInQuotes(p)) {
        openParenPositions.add(new Integer(p));
      } // if
    } // while
    p = -1;
    // now close parenthasis
    while ((p = rawSql.indexOf(CLOSE_PAREN, p + 1)) >= 0) {
      if (!isInQuotes(p)) {
        closeParenPositions.add(new Integer(p));
      } // if
    } // while
    // Only the totals are compared here; ordering is checked whenever a depth is computed.
    if (openParenPositions.size() != closeParenPositions.size()) {
      throw new SqlValidationException("Open and close parenthesis counts are different");
    }
  }


  /**
   * Verify given position is in escape quotes.
   *
   * @param position to test
   */
  protected boolean isInQuotes(final int position) {
    // Quote lists hold open and close positions as ascending pairs, so an odd count strictly
    // before the position means it lies inside a token. For 'ab' stored as 0 and 3, position 0 is
    // outside and position 3 is inside.
    return (isOddQuoteCountBefore(singleQuotePositions.iterator(), position)
            || isOddQuoteCountBefore(doubleQuotePositions.iterator(), position));
  }


  /**
   *  Tells whether an odd count of given quotes positions lies before specified.
   */
  private boolean isOddQuoteCountBefore(final Iterator token_iter, final int position) {
    boolean in_q_scope = false;
    while (token_iter.hasNext()) {
      int pos = ((Integer)token_iter.next()).intValue();
      if (pos < position) {
        in_q_scope = !in_q_scope;
      } else {
        break;
      }
    }
    return in_q_scope;
  }


  /**  return the next word seperated by spaces.
   */
  protected String nextWord(final int startFrom) {
    // Returns the text before the first whitespace or parenthesis, or null when no such character
    // follows, as for a lone word.
    String t_regex = "(.*?)" + SEPARATOR_CHARS;
    Pattern t_pattern = Pattern.compile(t_regex);
    Matcher matcher = t_pattern.matcher(rawSql);
    if (matcher.find(startFrom)) {
      return matcher.group(1);
    } // if
    return null;
  }


  /**
   * Find position of global scope position of a given keyword (does not present at any scope
   * level other then top level zero).
   *
   * @param keyword - the keyword to search
   */
  protected KeywordMatch findTopLevelKeyword(final String keyword)
          throws SqlValidationException {
    return findKeywordAtLevel(keyword, ScopeLevel.topLevel(), 0);
  }


  /**
   * Find position of global scope position of a given keyword (does not present at any scope
   * level other then top level zero).
   *
   * @param keyword - the keyword to search
   * @param position - position to start search from.
   */
  protected KeywordMatch findKeywordFrom(final String keyword, final int position)
          throws SqlValidationException {
    return findKeywordAtLevel(keyword, ScopeLevel.topLevel(), position);
  }

  /**
   * Find the position of a given keyword at top level.
   *
   * @param keyword - keyword to search
   * @param position - position to start search from.
   * @param findEntire - when true the keyword needs no surrounding token boundaries
   */
  protected KeywordMatch findTokenFrom(final String keyword, final int position,
          final boolean findEntire) throws SqlValidationException {
    return findKeywordInScope(keyword, ScopeLevel.topLevel(), position, findEntire);
  }

  /**
   * Find the position of a given keyword at known ScopeLevel.
   *
   * @param keyword - keyword to search
   * @param level - the parentesis level to search
   * @param position - position to start search from.
   */
  protected KeywordMatch findKeywordAtLevel(final String keyword, final ScopeLevel level,
          final int position) throws SqlValidationException {
    return findKeywordInScope(keyword, level, position, false);
  }

  /**
   * Find the position of a given keyword at known ScopeLevel.
   *
   * @param keyword - keyword to search
   * @param level - the parentesis level to search
   * @param position - position to start search from.
   * @param findEntire when true the keyword needs no surrounding token boundaries
   */
  protected KeywordMatch findKeywordInScope(final String keyword, final ScopeLevel level,
          final int position, final boolean findEntire) throws SqlValidationException {

    // Starting one before the larger of the scope start and the requested position lets the loop's
    // +1 begin the first search exactly there. Each rejected hit moves the search on by one
    // character.
    Token keywordToken = new Token(keyword, Math.max(level.position, position) - 1);
    while ((keywordToken = this.matchKeyword(keyword, keywordToken.position + 1, findEntire))
            != null) {

      if (!isInQuotes(keywordToken.position)) {
        // A hit counts only at exactly the requested depth, while an unbounded level accepts any
        // depth.
        if (this.getScopeAt(keywordToken.position).level == level.level || level.isUnbounded()) {
          return new KeywordMatch(keywordToken.position, keyword, keywordToken.text);
        } // if
      } // if !isInQuotes
    } // while
    return null;
  }


  /**
   * Find the position of a given keyword. The search ignores case and starts from given
   * startFrom. Spaces inside the keyword match any amount of whitespace.
   *
   * @param keyword - a String of one or more "word" to look for
   * @param startFrom position to strart search from
   * @param entire - when false the keyword has to be bounded by whitespace, parentheses
   *        or the start of the sql
   * @return the matched token or null if not found.
   */
  protected Token matchKeyword(final String keyword,
          final int startFrom, final boolean entire) {

    String t_regex = "";
    String boundarySuffix = "";
    if (!entire) {
      boundarySuffix = SEPARATOR_CHARS;
      // Without entire, the keyword must follow whitespace, a parenthesis or the sql start and be
      // followed by such a boundary, so a keyword ending the sql is not found.
      t_regex += WORD_START;
    } // if

    t_regex += "(" + keywordToRegex(keyword) + ")" + boundarySuffix;

    Pattern t_pattern = Pattern.compile(t_regex, Pattern.CASE_INSENSITIVE);
    // Matching ignores case, so keywords should be given in upper case. Positions
    // index rawSql because the whole string is searched from startFrom.
    Matcher matcher = t_pattern.matcher(rawSql);

    // send the start index to the methode
    // must not accept a subsrting, since we may do not have look behind in
    // some cases

    if (matcher.find(startFrom)) {
      // Group 1 excludes the leading boundary, so the position is the keyword's first character.
      return new Token(matcher.group(1).toUpperCase(Locale.ENGLISH), matcher.start(1));
    } // if
    return null;
  }


  /**
   * Translate a keyword string into java regex pattern.
   *
   * @param keyword - to translate
   * @return regex String
   */
  protected static String keywordToRegex(final String keyword) {
    // Each space becomes optional whitespace, so "ORDER BY" turns into ORDER[\s]*BY and matches
    // "ORDER   BY" and "ORDERBY". Other regex characters pass through as they are, which is why a
    // close paren is passed as "\\)".
    return keyword.replaceAll(" ", "[\\\\s]*");
  }


  /** find matching scope end
   *
   * @param startFrom: a scope start position
   * @param scopeLevel: scope level
   */
  protected int findScopeEnd(final ScopeLevel scopeLevel, final int startFrom)
          throws SqlValidationException {
    int eol = rawSql.length();
    if (scopeLevel.level == 0) {
      return eol;
    } // if

    // A close paren sits at its own scope's depth because getScopeAt counts only parens before it,
    // so this finds the paren that closes the scope.
    return findKeywordInScope("\\)", scopeLevel, startFrom, true).position;
  }


  /** return the scope level enclosing at given position.
   *  using open and close parentheses lists offsets.
   *
   * @param position
   */
  protected ScopeLevel getScopeAt(final int position) throws SqlValidationException {
    LevelPosition lp1 = scanLevelAt(position, openParenPositions.iterator());
    LevelPosition lp2 = scanLevelAt(position, closeParenPositions.iterator());

    // Depth is opens minus closes strictly before the position. For "a(b(c)d)" at index 4 that is
    // 2, with position 3 being the last open paren. A stray close paren gives a negative depth,
    // which ScopeLevel rejects.
    return new ScopeLevel(lp1.count - lp2.count, lp1.position);
  }


  /** Scan through openParenPositions or closeParenPositions iterators
   *  and find count and position.
   *
   * @param token_iter
   */
  private LevelPosition scanLevelAt(final int position, final Iterator token_iter) {
    int count = 0;
    int lastTokenPosition = -1;
    while (token_iter.hasNext()) {
      int pos = ((Integer)token_iter.next()).intValue();
      if (pos < position) {
        lastTokenPosition = pos;
        count++;
      } else {
        break;
      }
    }
    return new LevelPosition(count, lastTokenPosition);
  }


  public String toString() {
    return rawSql;
  }


  protected String describeTokens() {
    String r = "";
    r += "\n---------char literals------------\n";
    r += describeQuotePairs(singleQuotePositions.iterator());

    r += "\n---------quoted identifiers------------\n";
    r += describeQuotePairs(doubleQuotePositions.iterator());
    return r;
  }


  private String describeQuotePairs(final Iterator token_iter) {
    boolean begin = true;
    String r = "";
    if (!token_iter.hasNext()) {
      return r;
    } // if

    int pos = ((Integer)token_iter.next()).intValue();
    while (token_iter.hasNext()) {
      int nextPos = ((Integer)token_iter.next()).intValue();
      // Positions come in open/close pairs, so only every other consecutive pair is printed, with
      // both quotes included in the substring.
      if (begin) {
        r += "pos = " + pos + " nextPos = " + nextPos
              + " value = " + rawSql.substring(pos, nextPos + 1) + "\n";
      } // if
      begin = !begin;
      pos = nextPos;
    } // while
    return r;
  }


  /** Simple Token (keyword occurence) repressentation class
   */
  protected class Token {
    public String text;
    /**
     * Index of the token's first character in the tokenized sql.
     */
    public int position;

    public Token(final String text, final int position) {
      this.text = text;
      this.position = position;
    }
  }


  /** helper class LevelPosition used to describ token posision in term of scpe
   *  level.
   */
  private static class LevelPosition {
    public int count;
    public int position;

    public LevelPosition(final int count, final int position) {
      this.count = count;
      this.position = position;
    }
  }


  /** scope level repressentation class
   */
  protected static class ScopeLevel {
    /**
     * Depth in parentheses, plus the index of the last open paren before the point. That index is
     * -1 from getScopeAt when there is none, and topLevel uses 0.
     */
    public int level;
    public int position;

    public ScopeLevel(final int level, final int position) throws SqlValidationException {
      if (level < 0) {
        throw new SqlValidationException("Parenthesis level invalid");
      } // if
      this.level = level;
      this.position = position;
    }


    public static ScopeLevel topLevel() throws SqlValidationException {
      return new ScopeLevel(0, 0);
    }


    /**
     *  only for comparation purposes, to allow comparing all levels.
     */
    public static ScopeLevel unboundedLevel(final int pos) throws SqlValidationException {
      // MAX_VALUE is a sentinel that makes findKeywordInScope skip the depth test, while its
      // position still bounds where the search starts.
      return new ScopeLevel(Integer.MAX_VALUE, pos);
    }


    public boolean isUnbounded() {
      return (level == Integer.MAX_VALUE);
    }
  }


  /** Simple keyword repressentation class
   */
  protected static class KeywordMatch implements Comparable {
    public int position;
    public String keyword;
    public String matchedText;

    public KeywordMatch(final int position, final String keyword, final String matchedText) {
      this.position = position;
      this.keyword = keyword;
      this.matchedText = matchedText;
    }
    /**
     * sorting items by position descending.
     *
     * @param o object to compare to, actually it's should be as this KeywordMatch
     */
    public int compareTo(final Object o) {
      KeywordMatch km = (KeywordMatch)o;
      // Arguments are swapped, so sorting orders matches by position descending and callers
      // process later keywords first.
      return (new Integer(km.position)).compareTo(new Integer(position));
    }
  }
}
