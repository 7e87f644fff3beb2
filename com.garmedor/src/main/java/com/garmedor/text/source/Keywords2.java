package com.garmedor.text.source;

/**
 * Keyword lists of the source languages N to Z, for keyword colouring; see {@link SourceConfig}.
 */
public class Keywords2
{
    private static String[] words(String list)
    {
        return Keywords1.words(list);
    }

    public static final String[] NSIS = words("Function FunctionEnd Section SectionEnd SectionGroup SectionGroupEnd Name OutFile InstallDir RequestExecutionLevel Page UninstPage File SetOutPath WriteRegStr ReadRegStr DeleteRegKey Delete RMDir CreateDirectory CreateShortCut Exec ExecWait Call Goto IfFileExists StrCmp MessageBox Return Var");
    public static final String[] OBJC = words("auto break case char const continue default do double else enum extern float for goto if int long register return short signed sizeof static struct switch typedef union unsigned void volatile while @interface @implementation @end @protocol @property @synthesize @class @selector self super nil YES NO id");
    public static final String[] PASCAL = words("and array begin case const div do downto else end file for function goto if in label mod nil not of or packed procedure program record repeat set then to type until var while with");
    public static final String[] PERL = words("if elsif else unless while until for foreach do last next redo return sub my our local use require package no and or not eq ne lt gt le ge cmp print");
    public static final String[] PHP = words("abstract and array as break callable case catch class clone const continue declare default do echo else elseif empty enddeclare endfor endforeach endif endswitch endwhile extends final finally fn for foreach function global goto if implements include instanceof insteadof interface isset list match namespace new or print private protected public readonly require return static switch throw trait try unset use var while xor yield");
    public static final String[] POSTSCRIPT = words("add begin def dict div dup end exch for forall if ifelse index def findfont scalefont setfont moveto lineto rlineto curveto closepath newpath stroke fill show showpage gsave grestore translate rotate scale pop repeat roll");
    public static final String[] POWERSHELL = words("begin break catch class continue data define do dynamicparam else elseif end enum exit filter finally for foreach from function if in param process return switch throw trap try until using var while");
    public static final String[] PYTHON = words("False None True and as assert async await break class continue def del elif else except finally for from global if import in is lambda nonlocal not or pass raise return try while with yield");
    public static final String[] R = words("if else repeat while function for in next break TRUE FALSE NULL Inf NaN NA");
    public static final String[] RC = words("ACCELERATORS BEGIN BITMAP CAPTION CHECKBOX CONTROL CURSOR DEFPUSHBUTTON DIALOG DIALOGEX EDITTEXT END FONT GROUPBOX ICON LTEXT MENU MENUITEM POPUP PUSHBUTTON RTEXT STRINGTABLE STYLE VERSIONINFO");
    public static final String[] RUBY = words("BEGIN END alias and begin break case class def defined? do else elsif end ensure false for if in module next nil not or redo rescue retry return self super then true undef unless until when while yield");
    public static final String[] SASS = words("@import @mixin @include @extend @function @return @if @else @each @for @while @use @forward @media");
    public static final String[] SCHEME = words("and begin case cond define define-syntax delay do else if lambda let let* letrec or quasiquote quote set! syntax-rules unquote");
    public static final String[] SMALLTALK = words("self super nil true false thisContext");
    public static final String[] SQL = words("add all alter and as asc between by case check column constraint create database default delete desc distinct drop else end exists foreign from full group having in index inner insert into is join key left like limit not null on or order outer primary references right select set table then top truncate union unique update values view when where");
    public static final String[] TCL = words("after append array break catch concat continue else elseif error eval expr for foreach format global if incr info join lappend lindex list llength lrange lsearch namespace proc puts regexp regsub return set split string switch uplevel upvar variable while");
    public static final String[] TYPE_SCRIPT = words("abstract any as async await boolean break case catch class const constructor continue declare default delete do else enum export extends false finally for from function get if implements import in instanceof interface keyof let module namespace never new null number object private protected public readonly return set static string super switch symbol this throw true try type typeof undefined unknown var void while yield");
    public static final String[] VB = words("AddressOf And As Boolean ByRef Byte ByVal Call Case Catch Class Const Dim Do Double Each Else ElseIf End Enum Exit False Finally For Friend Function Get Handles If Implements Imports In Inherits Integer Interface Is Let Long Loop Me Mod Module New Next Not Nothing Of On Option Or Overrides Private Property Protected Public ReDim Return Select Set Shared Single Static Step String Structure Sub Then To True Try Until While With");
    public static final String[] VERILOG = words("always and assign begin case casex casez default defparam else end endcase endfunction endmodule endtask for forever function if initial inout input integer module negedge or output parameter posedge reg repeat task wire while");
    public static final String[] VHDL = words("abs access after alias all and architecture array assert attribute begin block body buffer bus case component configuration constant downto else elsif end entity exit file for function generate generic if in inout is library loop map mod nand new next nor not null of on or others out package port procedure process range record register rem report return select signal subtype then to type until use variable wait when while with xor");
    public static final String[] XML = words("xml version encoding standalone DOCTYPE ELEMENT ATTLIST ENTITY CDATA");
    public static final String[] YAML = words("true false null yes no on off");
}
