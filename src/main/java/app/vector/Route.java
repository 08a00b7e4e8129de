package app.vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import app.math.Vector2;

/**
 * Navigation graph: nodes under sparse integer ids, each with a 2D position (x, depth), joined
 * by undirected edges.
 */
public final class Route {
	private final Map<Integer, Node> nodes = new LinkedHashMap<>();
	private final ArrayList<Edge> edges = new ArrayList<>();

	public final Node addNode(int id, Vector2 position) {
		Node node = new Node(id, position);
		this.nodes.put(id, node);
		return node;
	}

	/**
	 * Both ids must have been added; an unknown id fails here rather than when the edge is used.
	 */
	public final void connect(int from, int to) {
		this.node(from);
		this.node(to);
		this.edges.add(new Edge(from, to));
	}

	public final Node node(int id) {
		Node node = this.nodes.get(id);
		if (node == null) {
			throw new IllegalArgumentException("node not found, id=" + id);
		}
		return node;
	}

	public final Node getNode(int id) {
		return this.node(id);
	}

	public final Node getById(int id) {
		return this.node(id);
	}

	/** The node of the id, or null when the route has none. */
	public final Node findNode(int id) {
		return this.nodes.get(id);
	}

	public final Map<Integer, Node> nodes() {
		return this.nodes;
	}

	public final int edgeCount() {
		return this.edges.size();
	}

	public final Edge edgeAt(int i) {
		return this.edges.get(i);
	}

	/**
	 * Id of the node closest to p, or -1 for an empty graph.
	 */
	public static int findNearestNodeId(Route route, Vector2 p) {
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (Node node : route.nodes.values()) {
			float d = node.position.minus(p).length();
			if (d < bestDistance) {
				bestDistance = d;
				best = node.id;
			}
		}
		return best;
	}

	/**
	 * Id of the node closest to p, or -1 for an empty graph.
	 */
	public final int findNearestNode(Vector2 p) {
		return findNearestNodeId(this, p);
	}

	/**
	 * Node ids from one node to another along the edges, both ends included, by the shortest
	 * length; just the two ends when no edges join them.
	 */
	public final List<Integer> findPath(int from, int to) {
		this.node(from);
		this.node(to);
		HashMap<Integer, Float> dist = new HashMap<>();
		HashMap<Integer, Integer> prev = new HashMap<>();
		ArrayList<Integer> open = new ArrayList<>(this.nodes.keySet());
		for (int id : open) dist.put(id, Float.MAX_VALUE);
		dist.put(from, 0f);
		while (!open.isEmpty()) {
			int best = open.get(0);
			for (int id : open) if (dist.get(id) < dist.get(best)) best = id;
			open.remove((Integer) best);
			if (best == to || dist.get(best) == Float.MAX_VALUE) break;
			for (Edge e : this.edges) {
				int other = e.from == best ? e.to : e.to == best ? e.from : -1;
				if (other == -1 || !open.contains(other)) continue;
				float d = dist.get(best) + this.node(best).position.minus(this.node(other).position).length();
				if (d < dist.get(other)) {
					dist.put(other, d);
					prev.put(other, best);
				}
			}
		}
		ArrayList<Integer> path = new ArrayList<>();
		if (from != to && !prev.containsKey(to)) {
			path.add(from);
			path.add(to);
			return path;
		}
		for (Integer id = to; id != null; id = prev.get(id)) path.add(id);
		Collections.reverse(path);
		return path;
	}

	public final Vector2 getPoint(int id) {
		return this.node(id).position;
	}

	/**
	 * The nodes with those ids, joined one to the next in list order and by the edges this graph
	 * has between them.
	 */
	public final Route subGraph(List<Integer> ids) {
		Route r = new Route();
		for (int id : ids) r.addNode(id, this.node(id).position);
		for (int i = 1; i < ids.size(); i++) r.connect(ids.get(i - 1), ids.get(i));
		for (Edge e : this.edges) {
			if (ids.contains(e.from) && ids.contains(e.to)) r.connect(e.from, e.to);
		}
		return r;
	}

	/** The point of the graph's edges (or, without edges, of its nodes) closest to p. */
	public final Vector2 nearestPoint(Vector2 p) {
		Vector2 best = null;
		float bestDistance = Float.MAX_VALUE;
		for (Edge e : this.edges) {
			Vector2 a = this.node(e.from).position;
			Vector2 b = this.node(e.to).position;
			Vector2 ab = b.minus(a);
			float len2 = ab.data[0] * ab.data[0] + ab.data[1] * ab.data[1];
			float t = len2 == 0f ? 0f : ((p.data[0] - a.data[0]) * ab.data[0] + (p.data[1] - a.data[1]) * ab.data[1]) / len2;
			t = Math.max(0f, Math.min(1f, t));
			Vector2 q = a.plus(ab.times(t));
			float d = q.minus(p).length();
			if (d < bestDistance) {
				bestDistance = d;
				best = q;
			}
		}
		if (best != null) return best;
		int id = findNearestNodeId(this, p);
		return id == -1 ? p.copy() : this.node(id).position.copy();
	}

	// Other names of the members above in the scripts.

	public final Vector2 findClosestPoint(Vector2 p) {
		return nearestPoint(p);
	}

	public final Vector2 findNearest(Vector2 p) {
		return nearestPoint(p);
	}

	public final Vector2 snap(Vector2 p) {
		return nearestPoint(p);
	}

	public final Vector2 getSurfacePoint(Vector2 p) {
		return nearestPoint(p);
	}

	public final Route createSubGraph(List<Integer> ids) {
		return subGraph(ids);
	}

	/** The id of the first node added, or -1 for an empty graph. */
	public final int getFirstNode() {
		for (int id : this.nodes.keySet()) return id;
		return -1;
	}

	/** The id of the last node added, or -1 for an empty graph. */
	public final int getLastNode() {
		int last = -1;
		for (int id : this.nodes.keySet()) last = id;
		return last;
	}

	/** Id of the node among ids closest to p, or -1 when none of them is in the graph. */
	public final int findNearestNode(Vector2 p, java.util.Collection<Integer> ids) {
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (int id : ids) {
			Node node = this.nodes.get(id);
			if (node == null) continue;
			float d = node.position.minus(p).length();
			if (d < bestDistance) {
				bestDistance = d;
				best = id;
			}
		}
		return best;
	}

	/** Node ids from the node nearest to p to another node. */
	public final List<Integer> findPath(Vector2 from, int to) {
		return findPath(findNearestNode(from), to);
	}

	public static final class Node {
		private final int id;
		private final Vector2 position;

		public Node(int id, Vector2 position) {
			this.id = id;
			this.position = position;
		}

		public final Vector2 getPosition() {
			return this.position;
		}

		public final Vector2 position() {
			return this.position;
		}

		public final Vector2 point() {
			return this.position;
		}

		public final Vector2 getPoint() {
			return this.position;
		}
	}

	public static final class Edge {
		private final int from;
		private final int to;

		public Edge(int from, int to) {
			this.from = from;
			this.to = to;
		}

		public final int from() {
			return this.from;
		}

		public final int to() {
			return this.to;
		}
	}

	/** The path through the nodes with those ids (see subGraph). */
	public final Route path(List<Integer> ids) {
		return subGraph(ids);
	}

	public final Vector2 closestPoint(Vector2 p) {
		return nearestPoint(p);
	}

	public final Vector2 project(Vector2 p) {
		return nearestPoint(p);
	}
}
