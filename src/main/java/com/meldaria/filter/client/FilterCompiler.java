/*
 * Translates a user filter expression into an SQL-like condition string plus the list of variable
 * slots it holds. buildFilter runs its passes in a fixed order over one shared buffer: quoted
 * literals, :field: references and [set] lists are cut out and replaced by {S}, {F} and {C},
 * operator words become {O}, parentheses are padded, and the buffer is split on spaces into typed
 * tokens. buildCompiledFilter then walks those tokens and draws from the extracted lists in the
 * same left-to-right order, resolving fields through the FilterEntityImpl tables. Form variables
 * are resolved against the same tables and attached to the result.
 */
package com.meldaria.filter.client;

import com.meldaria.filter.compiler.CompileException;
import com.meldaria.filter.compiler.CompiledFilter;
import com.meldaria.filter.compiler.FilterVariableEntryImpl;
import com.meldaria.filter.compiler.Operator;
import com.meldaria.filter.helper.FilterEntityImpl;
import com.meldaria.filter.helper.Form;
import com.meldaria.filter.helper.FormVariable;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

public final class FilterCompiler{

  /**
   * Operator table in match priority order, filled by initOperators in the constructor and read by
   * getOperators.
   */
  private ArrayList operators;
  private FilterEntityImpl filterEntity;
  private Form form;
  /**
   * Never null after construction; an absent expression compiles as empty.
   */
  private String expression;
  
  /**
   * Placeholder modes for removeTokens: enumerated tags carry a running count such as {S0}, plain
   * ones do not. Every call here uses the plain form, which buildTypedTokens matches exactly.
   */
  private final static int ENUMERATED_TOKENS = 0;
  private final static int NO_ENUMERATED_TOKENS = 1;

  public FilterCompiler(String expression, FilterEntityImpl filterEntity, Form form){
    this.expression = expression;
    this.filterEntity = filterEntity;
    this.form = form;
    this.initOperators();
    // With an empty expression there are no tokens, so the condition text comes out empty instead
    // of the passes failing.
    if (this.expression == null)
      this.expression = "";
  }

  /**
   * Each pass rewrites runBuffer for the next one, so the order matters. Literals go first so that
   * colons, brackets or operator words inside quotes stay text, and fields are cut out before
   * getOperators uppercases the buffer and searches for mnemonics, so property names are never
   * touched. For example :c.idade: MAIOR-IGUAL 18 .E. :c.nome: CONTENDO 'Ana' reduces to {F} {O}
   * 18 {O} {F} {O} {S}.
   */
  public CompiledFilter buildFilter() throws CompileException{
    StringBuffer runBuffer = new StringBuffer(expression);
    ArrayList stringLiterals = this.removeStringLiterals(runBuffer);
    ArrayList fields = this.removeFieldsReference(runBuffer);
    ArrayList sets = this.removeSetsReference(runBuffer);
    ArrayList operatorsList = this.getOperators(runBuffer);
    this.organizeSeparators(runBuffer, "()");
    ArrayList typedTokens = this.buildTypedTokens(runBuffer);
    // The lists are consumed in the order their placeholders appear, so the example becomes the
    // full name of c.idade, >= 18, AND, the full name of c.nome, then LIKE '%Ana%', each followed
    // by a space.
    CompiledFilter filter = this.buildCompiledFilter(stringLiterals, fields, operatorsList, typedTokens, sets);
    // Requires a non-null form; a form variable whose reference cannot be resolved aborts the
    // build with CompileException.
    filter.setFormVariables(buildFormVariables());
    return filter;
  }

  /**
   * Runs removeTokens alone on a sample, which is why the collaborators can be null: the buffer
   * prints as fulano {S} outra coisa {S}, then the removed texts sicrano--- and beltrano, since
   * brackets act as literal delimiters here too.
   */
  public static void main(String[] args){
    FilterCompiler comp = new FilterCompiler(null, null, null);
    StringBuffer buf = new StringBuffer("fulano [sicrano---] outra coisa \"beltrano\"");
    try{
      Collection c = comp.removeTokens(buf, "''\"\"[]", "S", NO_ENUMERATED_TOKENS);
      System.out.println(buf);
      Iterator ite = c.iterator();
      while (ite.hasNext())
        System.out.println(ite.next());
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /* Funções auxiliares internas **********************************************/

  private String[] getAliasAndPropertyName(String fieldDescriptor) throws CompileException{
    // Splits at the first dot only, so c.endereco.rua yields alias c and property endereco.rua.
    int selectorIndex = fieldDescriptor.indexOf(".");
    if (selectorIndex == -1)
      throw new CompileException("Nome de propriedade sem o seletor: " + fieldDescriptor);    
    String alias = fieldDescriptor.substring(0, selectorIndex);
    String propertyName = fieldDescriptor.substring(selectorIndex + 1);
    return new String[]{alias, propertyName};
  }

  // Duplica os apóstrofos de um literal para que ele não encerre a string SQL
  private String escapeLiteral(String literal){
    return literal.replace("'", "''");
  }

  // Tokens padrão aceitos na expressão: parênteses ou literais numéricas
  private String getPlainTokenValue(String token) throws CompileException{
    // Numbers are normalized through BigDecimal, so 007 is emitted as 7; anything else fails,
    // including placeholders glued together such as {F}{O}.
    if (token.equals("(") || token.equals(")"))
      return token;
    try{
      return new BigDecimal(token).toString();
    }catch(NumberFormatException e){
      throw new CompileException("Token inválido na expressão: " + token);
    }
  }

  /**
   * Converts the operand after a comparison into SQL text by property type: strings need a quoted
   * literal, numbers and dates a plain token. The stringIterator is advanced only for a string
   * literal, which keeps later {S} tokens paired with their own texts.
   */
  private String getComparatorRValue(TypedToken token, String propertyType, Iterator stringIterator) throws CompileException{
    String result = null;
    int tokenType = token.getType();
    // Field and operator tokens can never be operands; variables are handled by the caller before
    // this point.
    if (tokenType == 1 || tokenType == 2)
      throw new CompileException("Token com tipo inválido para um RValue.");
    if (propertyType.equals("string")){
      if (tokenType == 3)
        result = "'" + this.escapeLiteral((String) stringIterator.next()) + "'";
      else
        throw new CompileException("Comparação com tokens de tipos incompatíveis. (String esperado)");
    }else if (propertyType.equals("number")){
      if (tokenType == 0){
        try{
          BigDecimal number = new BigDecimal(token.getToken());
          result = number.toString();
        }catch(NumberFormatException e){
          throw new CompileException("Token com tipo inválido para um RValue tipo numerico.");
        }
      }else
        throw new CompileException("Comparação com tokens de tipos incompatíveis. (Literal numérica esperada)");      
    }else if (propertyType.equals("date")){
      if (tokenType == 0){
        // Strict parsing rejects an impossible day or month, and the position check below rejects
        // trailing text after a valid date.
        SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
        dFormat.setLenient(false);
        try{
          ParsePosition position = new ParsePosition(0);
          Date date = dFormat.parse(token.getToken(), position);
          if (date == null || position.getIndex() < token.getToken().length())
            throw new ParseException(token.getToken(), position.getIndex());
          // In this pattern '' is an escaped apostrophe, so the date is re-emitted quoted, with
          // dashes instead of slashes.
          dFormat.applyPattern("''dd-MM-yyyy''");
          result = dFormat.format(date);
        }catch(ParseException e){
          e.printStackTrace();
          throw new CompileException("Token com tipo inválido para um RValue tipo data.");
        }
      }else
        throw new CompileException("Comparação com tokens de tipos incompatíveis.(Literal tipo data esperada)");
    }else
      throw new CompileException("Tipo de propriedade desconhecido: " + propertyType);
    return result;
  }

  /**
   * Resolves alias.property against the entity's tables, with a distinct message for a missing
   * dot, an unknown alias or an unknown property.
   */
  private EntityProperty getEntityProperty(String propertyDescriptor) throws CompileException{
    String[] aliasAndPropertyName = this.getAliasAndPropertyName(propertyDescriptor);
    String alias = aliasAndPropertyName[0];
    String propertyName = aliasAndPropertyName[1];
    EntityTable table = this.filterEntity.getTable(alias);
    if (table == null)
      throw new CompileException("Alias indefinido: " + alias);
    EntityProperty property = table.getEntityProperty(propertyName);
    if (property == null){
      throw new CompileException("Propriedade '" + propertyName + "' indefinida para o alias '" + alias + "'");
    }
    return property;
  }

  /**
   * Replaces every operator mnemonic with {O} and returns the matched operators. The first pass
   * tags each match as {On}, numbered in discovery order, that is by table order then by position;
   * the second pass walks the tags left to right, stores each occurrence's textual position as its
   * sequence and shrinks the tag to {O}.
   */
  private ArrayList getOperators(StringBuffer runBuffer){
    // Mnemonics match whatever case the user typed because the whole buffer, numbers and
    // placeholders included, is uppercased.
    StringBuffer workBuffer = new StringBuffer(runBuffer.toString().toUpperCase());
    ArrayList operatorsList = new ArrayList();
    HashMap operatorsMap = new HashMap();
    int operatorID = 0, matchIndex = 0, searchStart = 0;
    Iterator ite = this.operators.iterator(); // Separa tokens "operadores"
    while (ite.hasNext()){
      matchIndex = 0;
      searchStart = 0;
      Operator operator = (Operator) ite.next();
      while ((matchIndex = workBuffer.indexOf(operator.getMnemonic(), searchStart)) != -1){
        OperatorOcorrence operatorReference = new OperatorOcorrence(operator);
        operatorsList.add(operatorReference);
        operatorsMap.put(new Integer(operatorID), operatorReference);
        int replaceEnd = matchIndex + operator.getMnemonic().length();
        String replaceString = "{O" + operatorID + "}";
        // Replacing the match with a tag keeps shorter mnemonics later in the table from matching
        // inside it, such as MAIOR inside an already tagged MAIOR-IGUAL.
        workBuffer.replace(matchIndex, replaceEnd, replaceString);
        searchStart = matchIndex + replaceString.length();
        operatorID++;
        if (searchStart >= workBuffer.length())
          break;
      }
    }
    searchStart = 0;
    int operatorSequence = 0;
    String replaceString;
    // For {F} {O0} 18 {O2} {F} {O1} {S}, O0 gets sequence 0, O2 gets 1 and O1 gets 2.
    while ((matchIndex = workBuffer.indexOf("{O", searchStart)) != -1){ // Monta tokens operadores reduzidos
      int endOfOperatorTag = workBuffer.indexOf("}", matchIndex);
      Integer mapKey = new Integer(workBuffer.substring(matchIndex + 2, endOfOperatorTag));
      OperatorOcorrence operatorOcorrence = (OperatorOcorrence) operatorsMap.get(mapKey);
      operatorOcorrence.setSequence(operatorSequence++);
      replaceString = "{O}";
      workBuffer.replace(matchIndex, endOfOperatorTag + 1, replaceString);
      searchStart = matchIndex + replaceString.length();
    }
    // The caller's buffer is overwritten, so it stays uppercased from here on.
    runBuffer.setLength(0);
    runBuffer.append(workBuffer.toString());
    // Sorting uses the occurrences' natural ordering; the sequences set above are the
    // left-to-right positions that buildCompiledFilter needs, since it draws one operator per {O}
    // token.
    Collections.sort(operatorsList);
    ArrayList resultList = new ArrayList();
    ite = operatorsList.iterator();
    while (ite.hasNext()){
      resultList.add(((OperatorOcorrence)ite.next()).getOperator());
    }
    return resultList;
  }
  
  /**
   * Walks the typed tokens once, appending SQL text and a space after each, and pulls the next
   * literal, field, operator or set from its list whenever the matching placeholder appears, so
   * each list must line up with its placeholders. Comparison, build-in and set operators also
   * consume the following token as their operand, and that token skips the expected-type check at
   * the top of the loop.
   */
  private CompiledFilter buildCompiledFilter(ArrayList stringLiterals, ArrayList fields, ArrayList operList, ArrayList tokens, ArrayList setsList)
  throws CompileException{
    StringBuffer compileBuffer = new StringBuffer();
    ArrayList filterVariables = new ArrayList();

    EntityProperty currentProperty = null;
    Operator currentOperator = null;
    Iterator stringIterator = stringLiterals.iterator();
    Iterator fieldsIterator = fields.iterator();
    Iterator operatorsIterator = operList.iterator();
    Iterator setsIterator = setsList.iterator();
    TypedToken nextToken = null;
    // -1 lets any token type come next; after a field it becomes 2, so only an operator may
    // follow.
    int expectedToken = -1;

    // Every field needs an operator after it; more operators than fields is allowed, for logical
    // and no-operand ones.
    if (operList.size() < fields.size())
      throw new CompileException("Erro de síntaxe: Operador(es) faltando.");

    // Verifica a consistência da expressão
    try {
      Iterator tokensIte = tokens.iterator();
      while(tokensIte.hasNext()){
        TypedToken currentToken = (TypedToken) tokensIte.next();        
        if (expectedToken > -1 && expectedToken != currentToken.getType())
          throw new CompileException("Token com tipo diferente do esperado.");
        switch(currentToken.getType()){
          case 0:
            compileBuffer.append(this.getPlainTokenValue(currentToken.getToken()));
            expectedToken = -1;
            break;
          case 1:
            // The field list advances here, in token order, so each {F} resolves to its own
            // descriptor.
            currentProperty = this.getEntityProperty((String) fieldsIterator.next());
            compileBuffer.append(currentProperty.getFullName());
            expectedToken = 2;
            break;
          // A literal outside any operator is emitted as a quoted, escaped SQL string.
          case 3:
            String literal = "'" + this.escapeLiteral((String) stringIterator.next()) + "'";
            compileBuffer.append(literal);
            expectedToken = -1;
            break;
          case 2:
            currentOperator = (Operator) operatorsIterator.next();
            switch(currentOperator.getOperatorType()){
              case Operator.COMPARATION:
                // A comparison needs a field right before it; currentProperty is cleared after
                // each operator so it cannot be reused.
                if (currentProperty != null){
                  nextToken = (TypedToken) tokensIte.next();
                  String rValue = null;
                  // A ? operand leaves a <VARIABLE> marker in the text and records the property
                  // and operator in filterVariables, in the order the markers appear.
                  if (nextToken.getType() == 4){
                    rValue = "<VARIABLE>";
                    filterVariables.add(new FilterVariableEntryImpl(currentProperty, currentOperator));
                  }else
                    rValue =
                        this.getComparatorRValue(nextToken, currentProperty.getType(), stringIterator);
                  compileBuffer.append(currentOperator.getReplaceString());
                  compileBuffer.append(' ');
                  compileBuffer.append(rValue);
                  expectedToken = -1;
                  currentProperty = null;
                  currentOperator = null;
                }else{
                  throw new CompileException("LValue faltando para operador de comparação.");
                }
                break;
              // These emit only their SQL words, so VAZIO after a field yields the full name
              // followed by IS NULL.
              case Operator.LOGICAL:
              case Operator.NO_OPERAND:
                compileBuffer.append(currentOperator.getReplaceString());
                expectedToken = -1;
                currentProperty = null;
                break;
              case Operator.BUILD_IN:
                // Only string properties accept LIKE patterns. The single ? in the pattern is
                // filled with the escaped literal, so CONTENDO 'Ana' becomes LIKE '%Ana%', or with
                // <VARIABLE> inside the quotes.
                if (currentProperty != null && currentProperty.getType().equals("string")){
                  StringBuffer operatorBuffer = new StringBuffer(currentOperator.getReplaceString());
                  nextToken = (TypedToken) tokensIte.next();
                  String toInsert = null;
                  if (nextToken.getType() == 4){
                    toInsert = "<VARIABLE>";
                    filterVariables.add(new FilterVariableEntryImpl(currentProperty, currentOperator));
                  }else if( nextToken.getType() == 3 ){
                    toInsert = this.escapeLiteral((String) stringIterator.next());
                  }else{
                    throw new CompileException("Operador tipo build-in com tipo de operando inválido.( String literal esperado)");
                  }
                  if (!this.replaceString(operatorBuffer, "?", toInsert))
                    throw new CompileException("Fim inesperado de operador build-in.");
                  compileBuffer.append(operatorBuffer.toString());
                  expectedToken = -1;
                  currentProperty = null;
                  currentOperator = null;
                }else{
                  throw new CompileException("Operador tipo build-in com LValue inválido.");
                }
                break;
              case Operator.SET:
                // Sets accept only a {C} operand, already normalized by removeSetsReference to a
                // comma list of numbers, which fills IN(?), giving for example IN(1,2,3).
                if (currentProperty != null){
                  nextToken = (TypedToken) tokensIte.next();
                  if (nextToken.getType() != 5)
                    throw new CompileException("Definição de elementos faltando para operador de conjunto.");
                  String toInsert = (String) setsIterator.next();
                  StringBuffer setBuffer = new StringBuffer(currentOperator.getReplaceString());
                  if (!this.replaceString(setBuffer, "?", toInsert))
                    throw new CompileException("Fim inesperado de operador de conjunto.");
                  compileBuffer.append(setBuffer.toString());
                  expectedToken = -1;
                  currentProperty = null;
                  currentOperator = null;
                }else{
                  throw new CompileException("LValue faltando para operador de conjunto.");
                }
                break;
            }
           break;
          // Types 4 and 5 land here when they are not an operator's operand, so a stray ? or set
          // is rejected.
          default:
            throw new CompileException("Tipo de Token desconhecido: " + currentToken.getToken());
        }
        compileBuffer.append(' ');
      }
    }catch (NoSuchElementException e){
      throw new CompileException("Fim inesperado da expressão.");
    }
    return new CompiledFilter(compileBuffer.toString(), filterVariables);
  }
  
  /**
   * Resolves each form variable's reference through getEntityProperty, stores the property on the
   * form's own FormVariable object and returns the variables keyed by name.
   */
  private HashMap buildFormVariables() throws CompileException{
    HashMap outCollection = new HashMap();
    HashMap formVariables = this.form.getVariables();
    Iterator ite = formVariables.keySet().iterator();
    while(ite.hasNext()){
      FormVariable variable = (FormVariable) formVariables.get(ite.next());
      EntityProperty property = this.getEntityProperty(variable.getRefersTo());
      variable.setEntityProperty(property);
      outCollection.put(variable.getName(), variable);
    }
    return outCollection;
  }

  // Tipos de token: 0 padrão, 1 campo, 2 operador, 3 literal string, 4 variável, 5 conjunto
  private ArrayList buildTypedTokens(StringBuffer inputBuffer) throws CompileException{
    ArrayList tokens = new ArrayList();
    StringTokenizer tokenizer = new StringTokenizer(inputBuffer.toString(), " ");
    while (tokenizer.hasMoreTokens()){
      String token = tokenizer.nextToken().trim();
      // Another whitespace character standing alone trims to empty and is kept as a blank type-0
      // token, which getPlainTokenValue rejects.
      if (token.length() == 0)
        token = " ";
      if (token.equals("{S}")){
        tokens.add(new TypedToken(token, 3));
      }else if (token.equals("{F}")){
        tokens.add(new TypedToken(token, 1));
      }else if (token.equals("{O}")){
        tokens.add(new TypedToken(token, 2));
      }else if (token.equals("{C}")){
        tokens.add(new TypedToken(token, 5));
      }else if (token.equals("?")){
        tokens.add(new TypedToken(token, 4));
      }else
        tokens.add(new TypedToken(token, 0));
    }
    // Only parenthesis balance is checked here; the order of tokens is checked while compiling.
    this.sintaxChecking(tokens);
    return tokens;
  }

  /**
   * Longer mnemonics come before the shorter ones they contain, MAIOR-IGUAL before MAIOR,
   * MENOR-IGUAL before MENOR and NAO-VAZIO before VAZIO, because getOperators replaces matches in
   * this list order. Each build-in and set replacement holds exactly one ? for replaceString to
   * fill.
   */
  private void initOperators(){
    this.operators = new ArrayList();
    this.operators.add(new Operator("MAIOR-IGUAL", ">=", Operator.COMPARATION));
    this.operators.add(new Operator("MENOR-IGUAL", "<=", Operator.COMPARATION));
    this.operators.add(new Operator("INICIANDO-COM", "LIKE '?%'", Operator.BUILD_IN));
    this.operators.add(new Operator("TERMINANDO-COM", "LIKE '%?'", Operator.BUILD_IN));
    this.operators.add(new Operator("CONTIDO-EM", "IN(?)", Operator.SET));
    this.operators.add(new Operator("NAO-VAZIO", "IS NOT NULL", Operator.NO_OPERAND));
    this.operators.add(new Operator("MAIOR", ">", Operator.COMPARATION));
    this.operators.add(new Operator("MENOR", "<", Operator.COMPARATION));
    this.operators.add(new Operator("IGUAL", "=", Operator.COMPARATION));
    this.operators.add(new Operator("DIFERENTE", "<>", Operator.COMPARATION));
    this.operators.add(new Operator("CONTENDO", "LIKE '%?%'", Operator.BUILD_IN));
    this.operators.add(new Operator("VAZIO", "IS NULL", Operator.NO_OPERAND));
    this.operators.add(new Operator(".E.", "AND", Operator.LOGICAL));
    this.operators.add(new Operator(".OU.", "OR", Operator.LOGICAL));
  }

  /**
   * Ensures a space before each pattern character and after it unless a space already follows, so
   * each parenthesis becomes a token of its own: (a) becomes a leading space then ( a ), and ((
   * gains a space between the two.
   */
  private void organizeSeparators(StringBuffer inputBuffer, String pattern){
    char currentChar = 0x00, lastChar = 0x00;
    for (int index = 0; index < inputBuffer.length(); index++){
      currentChar = inputBuffer.charAt(index);
      if (pattern.indexOf(currentChar) != -1){
        if (lastChar != ' ')
          inputBuffer.insert(index++, ' ');
      }else if (pattern.indexOf(lastChar) != -1 && currentChar != ' '){
        inputBuffer.insert(index++, ' ');
      }
      lastChar = currentChar;
    }
  }

  /**
   * Text between a pair of colons becomes {F}; the descriptor must have the form alias.property.
   */
  private ArrayList removeFieldsReference(StringBuffer buffer) throws CompileException{
    return this.removeTokens(buffer, "::", "F", NO_ENUMERATED_TOKENS);
  }

  /**
   * Each [..] list may hold only numbers separated by commas: strings and fields inside it show up
   * as {S} or {F} because they were removed earlier, and a ? is refused. Items are normalized, so
   * [1, 02 ,3] becomes 1,2,3.
   */
  private ArrayList removeSetsReference(StringBuffer buffer) throws CompileException{
    ArrayList c = this.removeTokens(buffer, "[]", "C", NO_ENUMERATED_TOKENS);
    ArrayList result = new ArrayList();
    Iterator ite = c.iterator();
    while (ite.hasNext()){
      String element = (String)ite.next();
      if (element.indexOf("?") > -1)
        throw new CompileException("Variáveis em conjuntos não são suportadas");
      if (element.indexOf( "{S}" ) > -1 || element.indexOf( "{F}" ) > -1)
        throw new CompileException("Somente conjuntos numéricos são suportados");      
      StringBuffer setBuffer = new StringBuffer();
      StringTokenizer setTokenizer = new StringTokenizer(element, ",");
      while (setTokenizer.hasMoreTokens()){
        String item = setTokenizer.nextToken().trim();
        try{
          // A comma goes before every item except the first.
          if (setBuffer.length() > 0)
            setBuffer.append(',');
          setBuffer.append(new BigDecimal(item).toString());
        }catch(NumberFormatException e){
          throw new CompileException("Somente conjuntos numéricos são suportados");
        }
      }
      result.add(setBuffer.toString());
    }
    return result; 
  }

  /**
   * Either quote kind opens a literal closed only by the same kind, so "d'agua" keeps its
   * apostrophe; there is no escape for the delimiter itself.
   */
  private ArrayList removeStringLiterals(StringBuffer buffer) throws CompileException{
    return this.removeTokens(buffer, "''\"\"", "S", NO_ENUMERATED_TOKENS);
  }

  /**
   * Cuts out every span between an opening delimiter and its paired closer, returns the inner
   * texts in order and leaves a {tokenId} placeholder in their place. Delimiters come in
   * open-close pairs such as [] or ::. Inside a span only the matching closer counts, so other
   * delimiters and any nesting are kept as text.
   */
  private ArrayList removeTokens(StringBuffer inputBuffer, String delimeters, String tokenId, int enumere) throws CompileException{
    ArrayList literals = new ArrayList();
    StringBuffer currentString = new StringBuffer();
    StringBuffer workBuffer = new StringBuffer();
    boolean isInsideString = false;
    char stringDelimeter = 0x00;
    char c = 0x00;

    if (delimeters.length() % 2 > 0)
      throw new CompileException("Erro interno: removeTokens com largura de delimitador inválida.");
    // Splitting works per byte, which matches per character for the ASCII delimiters passed in
    // this class.
    byte[] delimeterBytes = delimeters.getBytes();
    int delimeterSize = delimeterBytes.length / 2;
    byte[] enterDelimeter = new byte[delimeterSize];
    byte[] exitDelimeter = new byte[delimeterSize];

    int arrayIdx = 0;
    for (int i=0; i<delimeterSize; i++){
     enterDelimeter[i] = delimeterBytes[arrayIdx++];
     exitDelimeter[i] = delimeterBytes[arrayIdx++];
    }
    String inDelimeter = new String(enterDelimeter);
    String outDelimeter = new String(exitDelimeter);
    int delimeterIndex = 0;
    int size = inputBuffer.length();
    int stringCount = 0;
    for (int i = 0; i < size; ){
      c = inputBuffer.charAt( i );
      if (isInsideString){
        if (stringDelimeter == c){
          literals.add(currentString.toString());
          currentString.setLength(0);
          isInsideString = false;
          stringDelimeter = 0x00;
          workBuffer.append('{');
          workBuffer.append(tokenId);
          if (enumere == ENUMERATED_TOKENS) // Enumera tokens
            workBuffer.append(stringCount++);
          workBuffer.append('}');
        }else{
          currentString.append(c);
        }
      }else{
        // The index of the opening delimiter selects its paired closer; for :: both are the same
        // character.
        if ((delimeterIndex = inDelimeter.indexOf(c)) > -1){
          isInsideString = true;
          stringDelimeter = outDelimeter.charAt(delimeterIndex);
        }else{
          workBuffer.append(c);
        }
      }
      i++;
    }
    // An opener without its closer fails the whole compile.
    if (isInsideString)
      throw new CompileException("Delimitador '" + stringDelimeter + "' desbalanceado");
    inputBuffer.setLength(0);
    inputBuffer.append(workBuffer.toString());
    return literals;
  }

  /**
   * Replaces only the first occurrence and reports whether one was found.
   */
  private boolean replaceString(StringBuffer inputBuffer, String toFind, String toReplace){
    int replaceStart = inputBuffer.indexOf(toFind);
    boolean result = false;
    if (replaceStart > -1){
      inputBuffer.delete(replaceStart, replaceStart+toFind.length());
      inputBuffer.insert(replaceStart, toReplace);
      result = true;
    }
    return result;
  }

  /**
   * Counts only plain parenthesis tokens: a ) with nothing open fails at once, and a ( still open
   * at the end fails afterwards.
   */
  private void sintaxChecking(ArrayList tokensList) throws CompileException{
    Stack parentesisStack = new Stack();
    Iterator ite = tokensList.iterator();
    while (ite.hasNext()){
      TypedToken token = (TypedToken) ite.next();
      if (token.getType() == 0){
        if (token.getToken().equals("(") )
          parentesisStack.push(token);
        else if (token.getToken().equals(")")){
          if (parentesisStack.size() > 0)
            parentesisStack.pop();
          else
            throw new CompileException("Unbalanced delemiter: ')'");
        }
      }
    }
    if (parentesisStack.size() > 0)
      throw new CompileException("Unbalanced delemiter: '('");
  }
}
