/*
 * Fills the three keyword lists inherited from JCIndenter with OCaml words; each list is one
 * string of space-separated words with a space at both ends.
 */
package belrorel;

/**
 * The OCaml indenter: struct, sig and object open blocks closed by "end", a method's body is
 * indented like a let's, and the other module and class items end the definition before them.
 */
public class JCOCamlIndenter extends JCIndenter {
  public JCOCamlIndenter() {
    blocks = " begin struct sig object ";
    lets = " let method ";
    defs = " type module open exception val external class include inherit initializer ";
  }
}
