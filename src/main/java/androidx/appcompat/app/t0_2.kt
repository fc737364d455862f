/*
 * Serves two roles: as a menu callback it closes or opens the panel of a u0_2 owner, and as a
 * text-layout view it answers offset and line queries on a z1.a0_2. Field b holds the owner, the
 * layout or a string, depending on the constructor, and every method casts b to the type it needs.
 * For line queries a method first calls c on the layout's paragraph state, then finds the line's
 * paragraph info and asks that paragraph's layout.
 */
package androidx.appcompat.app

import android.text.Layout

class t0_2 : l.w_2, io.sentry.android.replay.util.b_2 {
    val b: Any
    var a: Boolean = false

    constructor(flag: Boolean, text: String) {
        this.a = flag
        this.b = text
    }

    constructor(owner: u0_2) {
        this.a = false
        this.b = owner
    }

    constructor(layout: z1.a0_2, flag: Boolean) {
        this.b = layout
        this.a = flag
    }

    override fun b(menu: l.l_2?, closeAllMenus: Boolean) {
        // a acts as a reentrancy guard: a nested call made while closing returns at once, and a is
        // cleared only after the panel-closed callback returns.
        if (a) return
        this.a = true
        val owner = this.b as u0_2
        val result = owner.a.a.a
        if (result != null) {
            val presenter = result.t
            if (presenter != null) {
                presenter.g()
                val popup = presenter.t
                if (popup != null && popup.b()) {
                    popup.i.dismiss()
                }
            }
        }
        owner.b.onPanelClosed(108, menu)
        a = false
    }

    override fun e(value: Int): Int {
        return u7.c_2.b((b as z1.a0_2).f(value))
    }

    override fun f(from: Int, to: Int): Float {
        val owner = this.b as z1.a0_2
        val paragraphs = owner.b
        paragraphs.b(to)
        val length = (paragraphs.a.a as z1.e_2).a.length
        val infos = paragraphs.h
        // An offset equal to the text length lies past every paragraph, so the last paragraph info
        // is taken directly instead of searching.
        val info = infos[if (to == length) infos.lastIndex else io.sentry.config.a_2.t(to, infos)] as z1.m_2
        val paragraph = info.a
        val localOffset = info.a(to)
        var width = paragraph.d.g(localOffset, false)
        // Only when a is false and l() returns 1 is the line's left edge subtracted from the
        // width, plus h when from is the paragraph's last line.
        if (!a && l() == 1) {
            val state = owner.b
            state.c(from)
            val arrayList = state.h
            val lineInfo = arrayList[io.sentry.config.a_2.u(from, arrayList)] as z1.m_2
            val lineParagraph = lineInfo.a
            val localLine = from - lineInfo.d
            val textLayout = lineParagraph.d
            width -=
                textLayout.d.getLineLeft(localLine) +
                        if (localLine == textLayout.e - 1) textLayout.h else 0.0f
        }
        return width
    }

    override fun g(menu: l.l_2): Boolean {
        (this.b as u0_2).b.onMenuOpened(108, menu)
        return true
    }

    override fun j(i: Int): Int {
        val owner = this.b as z1.a0_2
        owner.b.c(i)
        val arrayList = owner.b.h
        val lineInfo = arrayList[io.sentry.config.a_2.u(i, arrayList)] as z1.m_2
        val paragraph = lineInfo.a
        val localLine = i - lineInfo.d
        val textLayout = paragraph.d
        // The paragraph's offset f is added to the paragraph-local value before u7.c_2.b rounds
        // the sum to an Int.
        return u7.c_2.b(textLayout.d(localLine) + lineInfo.f)
    }

    override fun k(value: Int): Int {
        return (this.b as z1.a0_2).e(value)
    }

    override fun l(): Int {
        return (this.b as z1.a0_2).b.f
    }

    override fun n(): Int? {
        return null
    }

    override fun o(value: Int): Int {
        val owner = this.b as z1.a0_2
        return owner.b(value, true)
    }

    override fun t(value: Int): Int {
        val owner = this.b as z1.a0_2
        owner.b.c(value)
        val arrayList = owner.b.h
        val lineInfo = arrayList[io.sentry.config.a_2.u(value, arrayList)] as z1.m_2
        val layout: Layout = lineInfo.a.d.d
        // The result is 1 when the line has ellipsized characters and 0 otherwise. The paragraph's
        // layout takes the paragraph-local line, the global line minus its first line d.
        return if (layout.getEllipsisCount(value - lineInfo.d) > 0) 1 else 0
    }
}
