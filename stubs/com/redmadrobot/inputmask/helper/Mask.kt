// Part of the redmadrobot input-mask stand-in (not served here): parses a format such as
// "+374 ([00]) [00]-[00]-[00]" and applies it to text. In [] blocks 0 is a digit slot and 9 an
// optional digit slot; {} holds literal characters that are extracted; any other character is a
// literal that is shown but not extracted.
package com.redmadrobot.inputmask.helper

class Mask(format: String) {

    class Result(val formattedText: String, val extractedValue: String, val affinity: Int, val complete: Boolean)

    private class State(val kind: Char, val char: Char)  // kind: 'L' literal, 'F' fixed (extracted), '0' digit, '9' optional digit

    private val states: List<State>

    init {
        val list = ArrayList<State>()
        var block: Char? = null
        var escaped = false
        for (c in format) {
            when {
                escaped -> { list.add(State(if (block == '{') 'F' else 'L', c)); escaped = false }
                c == '\\' -> escaped = true
                block == null && (c == '[' || c == '{') -> block = c
                block == '[' && c == ']' -> block = null
                block == '{' && c == '}' -> block = null
                block == '[' -> list.add(State(if (c == '9') '9' else '0', c))
                block == '{' -> list.add(State('F', c))
                else -> list.add(State('L', c))
            }
        }
        states = list
    }

    fun placeholder(): String = states.joinToString("") { if (it.kind == '0' || it.kind == '9') "0" else it.char.toString() }

    /**
     * Walks the text through the mask: a literal is taken when the text has it there and inserted
     * otherwise; a digit slot takes the next digit and drops other characters. With autocomplete,
     * literals that follow the last taken character are appended.
     */
    fun apply(text: String, autocomplete: Boolean): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var affinity = 0
        var i = 0
        var s = 0
        while (s < states.size && i < text.length) {
            val state = states[s]
            val c = text[i]
            when (state.kind) {
                'L', 'F' -> {
                    formatted.append(state.char)
                    if (state.kind == 'F') extracted.append(state.char)
                    if (c == state.char) { i++; affinity++ } else affinity--
                    s++
                }
                else -> when {
                    c.isDigit() -> { formatted.append(c); extracted.append(c); i++; s++; affinity++ }
                    state.kind == '9' -> s++
                    else -> { i++; affinity-- }
                }
            }
        }
        if (autocomplete) {
            while (s < states.size && (states[s].kind == 'L' || states[s].kind == 'F')) {
                formatted.append(states[s].char)
                if (states[s].kind == 'F') extracted.append(states[s].char)
                s++
            }
        }
        affinity -= text.length - i
        val complete = states.subList(s, states.size).none { it.kind != '9' }
        return Result(formatted.toString(), extracted.toString(), affinity, complete)
    }
}
