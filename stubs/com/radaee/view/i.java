// Stand-in for the Radaee PDF SDK's com.radaee.view.i: the view type an annotation-click
// callback receives. The callers only pass it through, so it declares nothing.
package com.radaee.view;

public interface i {
}
