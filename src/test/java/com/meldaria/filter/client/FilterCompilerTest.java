/*
 * Unit tests of FilterCompiler that need no server. The filter definitions in resources/filter.xml
 * are parsed once. Each expression is then compiled against entity ItemOS and form OSJ-CON-OS, and
 * the tests check the generated SQL, the variable entries and the error messages. Two tests run
 * main programs with System.out captured and check what they print.
 */
package com.meldaria.filter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldaria.filter.compiler.CompileException;
import com.meldaria.filter.compiler.CompiledFilter;
import com.meldaria.filter.helper.FilterDefinitionParser;
import com.meldaria.filter.helper.FilterEntityImpl;
import com.meldaria.filter.helper.Form;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilterCompilerTest {

  /**
   * Shared by every test and filled once in parseDefinitions, so compile must not run before it.
   */
  private static FilterDefinitionParser parser;

  @BeforeClass
  public static void parseDefinitions() throws Exception {
    parser = new FilterDefinitionParser();
    parser.parse(FilterCompilerTest.class.getClassLoader().getResourceAsStream("resources/filter.xml"));
  }

  private static CompiledFilter compile(String expression) throws CompileException {
    // A new compiler is built for each expression. Its result carries the SQL text and the
    // variable entries.
    return new FilterCompiler(expression, (FilterEntityImpl) parser.getEntities().get("ItemOS"), (Form) parser.getForms().get("OSJ-CON-OS")).buildFilter();
  }

  @Test
  public void compilesTheSampleExpressionAgainstTheDefinitions() throws Exception {
    assertEquals("com.meldaria.filter.FilterDataSourceImpl", parser.getDatasourceName());
    CompiledFilter filter = compile("(:Item.codExecutante: igual 106) .OU.(:Item.dataPrevista: diferente 13/08/1974) .E.(:Item.Solucao: contendo 'teste') .E.(:Item.codExecutante: contido-em [30, 58,32]) .E.(:Item.dataPrevista: maior-igual 13/08/1974) .OU.(:Item.dataPrevista: menor-igual 13/08/1974)");
    // Worked mapping: .OU. becomes OR and .E. becomes AND, igual becomes =, diferente becomes <>,
    // and contendo 'teste' becomes LIKE '%teste%'. The set [30, 58,32] becomes IN(30,58,32)
    // without spaces, and 13/08/1974 becomes '13-08-1974'. The capitalised Item.Solucao still maps
    // to ITEM_OS.SOLUCAO. Each condition is wrapped in "( ... )", and the text ends with a space.
    assertEquals("( ITEM_OS.COD_EXECUTANTE = 106 ) OR ( ITEM_OS.DATA_PREVISTA <> '13-08-1974' ) AND ( ITEM_OS.SOLUCAO LIKE '%teste%' ) AND ( ITEM_OS.COD_EXECUTANTE IN(30,58,32) ) AND ( ITEM_OS.DATA_PREVISTA >= '13-08-1974' ) OR ( ITEM_OS.DATA_PREVISTA <= '13-08-1974' ) ",
        filter.getExpression());

    filter = compile("(:Item.solucao: iniciando-com ?) .E.(:Item.codExecutante: maior ?)");
    // Each "?" yields one entry, kept in the order it appears in the expression.
    assertEquals(2, filter.getFilterVariables().size());
    FilterVariableEntry first = (FilterVariableEntry) filter.getFilterVariables().get(0);
    FilterVariableEntry second = (FilterVariableEntry) filter.getFilterVariables().get(1);
    assertEquals("Item.solucao INICIANDO-COM", first.getProperty().getDisplayName() + " " + first.getOperator());
    assertEquals("Item.codExecutante MAIOR", second.getProperty().getDisplayName() + " " + second.getOperator());
  }

  @Test
  public void fillsVariablesAndFixedCriteria() throws Exception {
    CompiledFilter filter = compile("(:Item.solucao: igual ?) .E.(:Item.codExecutante: igual ?) .OU.(:Item.dataPrevista: maior ?)");
    LinkedHashMap formVars = new LinkedHashMap();
    formVars.put("datExecucaoVazia", "${empty}");
    formVars.put("codProduto", "5");
    // The values fill the "?" in order: the quote in d'água is doubled, 7 stays unquoted as a
    // number, and 1/2/2003 becomes '01-02-2003'. The form criteria are appended as AND (...) in
    // the same order as the puts.
    assertEquals("(( ITEM_OS.SOLUCAO = 'd''água' ) AND ( ITEM_OS.COD_EXECUTANTE = 7 ) OR ( ITEM_OS.DATA_PREVISTA > '01-02-2003' ) ) AND (ITEM_OS.DAT_EXECUCAO IS NULL  AND ITEM_OS.COD_PRODUTO = 5)",
        filter.buildFilterSQL(new ArrayList(Arrays.asList("d'água", "7", "1/2/2003")), formVars));
  }

  @Test
  public void rejectsInvalidExpressions() {
    // Each row pairs an invalid expression with the exact CompileException message, some of them
    // in English.
    String[][] cases = {
      {"(:Item.codExecutante: igual 1", "Unbalanced delemiter: '('"},
      {"(:Item.solucao: igual 'abc)", "Delimitador ''' desbalanceado"},
      {"(:Ordem.codExecutante: igual 1)", "Alias indefinido: Ordem"},
      {"(:Item.cor: igual 1)", "Propriedade 'cor' indefinida para o alias 'Item'"},
      {"(:Item.codExecutante: igual 'abc')", "Comparação com tokens de tipos incompatíveis. (Literal numérica esperada)"},
      {"(:Item.codExecutante: contido-em [1,a])", "Somente conjuntos numéricos são suportados"},
      {"(:Item.codExecutante: 1)", "Erro de síntaxe: Operador(es) faltando."},
    };
    for (int i = 0; i < cases.length; i++) {
      try {
        compile(cases[i][0]);
        fail("Compilou: " + cases[i][0]);
      } catch (CompileException e) {
        assertEquals(cases[i][1], e.getMessage());
      }
    }
    try {
      // An expression with a "?" cannot be turned into SQL without a value list, so a null list
      // must fail.
      compile("(:Item.codExecutante: igual ?)").buildFilterSQL(null, null);
      fail("Sem valores para as variáveis");
    } catch (CompileException e) {
      assertEquals("Dados de variáveis de filtro não fornecidos.", e.getMessage());
    }
  }

  /**
   * System.out is restored in finally even if the program throws. Removing "\r" lets the
   * comparison pass with either line ending.
   */
  private static String runMain(Runnable program) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      program.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString().replace("\r", "");
  }

  @Test
  public void compilerTestProgramPrintsSqlAndVariables() {
    // Expected output: line one is the compiled expression, and line two is that text in
    // parentheses with the form's fixed criteria ANDed on.
    String[] lines = runMain(() -> unitTest.CompilerTest.main(new String[0])).split("\n");
    assertEquals(2, lines.length);
    assertTrue(lines[0].startsWith("( ITEM_OS.COD_EXECUTANTE = 106 ) OR "));
    assertTrue(lines[1].startsWith("(" + lines[0] + ") AND ("));
    assertTrue(lines[1].contains("ITEM_OS.DAT_EXECUCAO IS NULL ") && lines[1].contains("ITEM_OS.COD_PRODUTO = 30500"));
  }

  @Test
  public void filterCompilerProgramLiftsLiteralsAndSets() {
    // The expected text is the exact output, including the final newline.
    assertEquals("fulano {S} outra coisa {S}\nsicrano---\nbeltrano\n", runMain(() -> FilterCompiler.main(new String[0])));
  }
}
