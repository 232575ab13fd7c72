/*
 * Builds a two-level tree of modules and keys every node by module id. The custom-module base gets
 * one node, and its child list holds the details of each module read from the EntityDefinition
 * rows. Each of those modules gets an empty node of its own. getModuleHierarchyTree is the only
 * code shown that fills the map, so a tree reflects the definitions as they were when it was
 * built, and later lookups go through getModuleNode.
 */
package com.calvodex.servicedesk.utils.tree;

import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules as a tree: the base of the custom modules (cm_base) over every custom module.
 */
public class ModuleHierarchyTree {

	/**
	 * Insertion order puts the base node first, followed by the modules in the order the rows come
	 * back.
	 */
	private final Map<Long, ModuleNode> nodes = new LinkedHashMap<Long, ModuleNode>();

	/**
	 * A module and the modules under it.
	 */
	public static class ModuleNode {
		private final ArrayList<SDModuleDetail> children = new ArrayList<SDModuleDetail>();

		public ArrayList<SDModuleDetail> getAllChildren() {
			return children;
		}
	}

	/**
	 * The tree of the modules as they are defined now.
	 */
	public static ModuleHierarchyTree getModuleHierarchyTree() throws Exception {
		ModuleHierarchyTree tree = new ModuleHierarchyTree();
		ModuleNode base = new ModuleNode();
		tree.nodes.put(CustomModuleUtil.getModuleDetails(DynamicEntity.BASE_ENTITY).getId(), base);
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityDefinition", null).getRows("EntityDefinition"); rows.hasNext();) {
			// Every row becomes a child of the base; the rows are never nested under one another.
			SDModuleDetail module = CustomModuleUtil.getModuleDetails(rows.next().getString("API_NAME"));
			base.children.add(module);
			// Each module's node keeps an empty child list, so the tree never goes deeper than two
			// levels.
			tree.nodes.put(module.getId(), new ModuleNode());
		}
		return tree;
	}

	/**
	 * Returns null for any id that was not the base or one of the rows read when the tree was
	 * built.
	 */
	public ModuleNode getModuleNode(Long moduleId) {
		return nodes.get(moduleId);
	}
}
