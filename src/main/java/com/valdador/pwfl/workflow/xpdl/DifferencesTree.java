/*
 * Renders a tree of DifferencesNode values as text, either as an indented plain-text outline or as
 * nested HTML lists, and also offers pre-, post- and in-order walks. Every walk and render method
 * appends to the one shared StringBuilder output. getTree and getTreeHtml reset it first, so each
 * returns only its own rendering; the public traversal methods only append and return nothing.
 * Children are visited through the getLeftMostChild/getRightSibling chain, and depth comes from
 * getLevel, which follows parent links up to root.
 */
package com.valdador.pwfl.workflow.xpdl;

public class DifferencesTree<T>
{
	private DifferencesNode<T> root;
	/**
	 * Shared buffer for all walks. It is replaced only in getTree and getTreeHtml.
	 */
	private StringBuilder output = new StringBuilder();

    public DifferencesTree()
    {
        root = null;
    }
     
    public DifferencesTree(DifferencesNode<T> root)
    {
        this.root = root;
    }

    public DifferencesNode<T> getRoot()
    {
        return root;
    }
 
    public void preOrder()
    {
        preOrder(root);
    }
    
    public void postOrder()
    {
        postOrder(root);
    }  
    
    public void inOrder()
    {
        inOrder(root);
    }    
 
    public void preOrder(DifferencesNode<T> n)
    {
    	output.append(n+" ");
        for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling())
            preOrder(temp);
    }

    public void postOrder(DifferencesNode<T> n)
    {       
        for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling())
            postOrder(temp);
        output.append(n+" ");
    }
    
    /**
     * Prints leaves directly; for an inner node prints the first child's subtree, then the node,
     * then the remaining children, so node A with leaf children B, C, D yields "B A C D ".
     */
    public void inOrder(DifferencesNode<T> n)
    {
        if (n.isLeaf() )
        	output.append(n+" ");
        else
        {
            DifferencesNode<T> temp = n.getLeftMostChild();
            inOrder(temp);
            output.append(n+" ");
            temp = temp.getRightSibling();
            while (temp != null)
            {
                inOrder(temp);
                temp = temp.getRightSibling();
            }
        }
    }
    
    /**
     * Counts parent hops until it reaches the same object as root (identity, not equals), so a
     * grandchild of root gives 1 + 1 + 0 = 2.
     */
    public int getLevel(DifferencesNode<T> n)
    {
    	if(n == root) 
    	{
    		return 0;
    	}
    	else
    	{
    		return 1 + getLevel(n.getParent());
    	}
    }
    
    public void makeTree(DifferencesNode<T> n)
	{
    	// Indents two spaces per level and marks leaves with an arrow, so a leaf at level 2 prints
    	// as four spaces, "-> ", its text and a line separator.
    	for(int i = 0; i < getLevel(n); i++)
		{
    		output.append("  ");
		}
    	if(n.isLeaf())
		{
			output.append("-> ");
		}
		output.append(n+System.getProperty("line.separator"));
		for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling())
			makeTree(temp);
	}
    
    /**
     * Root opens a list, inner nodes emit a disc item and open a nested list, and leaves emit
     * circle items; the last leaf among its siblings closes its list and then one more list for
     * each ancestor that is also a last sibling.
     */
    public void makeTreeHtml(DifferencesNode<T> n)
	{
		if(getLevel(n) == 0) 
		{
			output.append("<ul>");
		}
		else
		{
			if(!n.isLeaf()) 
			{
				output.append("<li type='disc'>"+escapeHtml(n)+"</li><ul>");
			}
			else 
			{
				if(n.getRightSibling() == null) 
				{
					output.append("<li type='circle'>"+escapeHtml(n)+"</li><br></ul>");
					DifferencesNode<T> parent = n.getParent();
					DifferencesNode<T> parent2 = parent;
					
					// Example: root R, inner A with leaves x and y. y closes A's list, then A has
					// no right sibling and is at level 1, so one more "</ul>" is emitted; at R the
					// level is 0 and the loop stops.
					while(getLevel(parent2) != 0 && parent2 != null && parent2.getRightSibling() == null)
					{
						output.append("</ul>");
						parent2 = parent2.getParent();
					}
				}
				else
				{
					output.append("<li type='circle'>"+escapeHtml(n)+"</li>");
					// A break separates a leaf from a following sibling that opens its own
					// sub-list.
					if(!n.getRightSibling().isLeaf()) 
					{
						output.append("<br>");
					}
				}
			}
		}
		for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling())
		{
			makeTreeHtml(temp);
		}
		
	}
    
    public String getTree()
    {
    	// The reset keeps repeated calls from returning earlier renderings too.
    	output = new StringBuilder();
    	makeTree(root);
    	return output.toString();
    }
    
    public String getTreeHtml()
    {
    	output = new StringBuilder();
    	makeTreeHtml(root);
    	return output.toString();
    }
    
    /**
     * Node text is escaped because it is placed inside list items; for example, a<b becomes
     * a&lt;b.
     */
    private static String escapeHtml(Object value)
    {
    	String s = String.valueOf(value);
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++)
    	{
    		char c = s.charAt(i);
    		switch (c)
    		{
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
