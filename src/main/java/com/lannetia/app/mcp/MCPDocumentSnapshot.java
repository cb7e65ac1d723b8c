package com.lannetia.app.mcp;

/**
 * Captures a full JSON snapshot of the active document by executing a single
 * Python/Jython script that walks the document model and outputs structured
 * JSON via the {@code mcpResult} variable protocol.
 */
public class MCPDocumentSnapshot {

    /**
     * Static-only utility, so it has no instances.
     */
    private MCPDocumentSnapshot() {}

    /**
     * Python script that walks the active document and returns a JSON snapshot.
     *
     * <p>Each node gets its user properties, annotation, and edge topology serialized. Edges
     * carry source/target eids. Values that may fail to convert are read inside
     * try/except blocks and fall back to defaults.</p>
     */
    private static final String SNAPSHOT_SCRIPT = """
        import json as _json

        def _safe_str(v):
            if v is None:
                return None
            try:
                return unicode(v)
            except:
                return str(v)

        def _annotation(e):
            try:
                return _safe_str(e.annotation) if e.hasAnnotation else None
            except:
                return None

        def _edge_ids(edges):
            try:
                return [e.eid for e in edges]
            except:
                return []

        def _user_dict(elem):
            try:
                d = {}
                for k in elem.user:
                    d[_safe_str(k)] = _safe_str(elem.user[k])
                return d
            except:
                return {}

        def _entity_dict(e):
            try:
                cls_name = e.entityClass.name if e.entityClass else None
            except:
                cls_name = None
            try:
                sd = _safe_str(e.startDate) if e.startDate else None
            except:
                sd = None
            try:
                fd = _safe_str(e.finishDate) if e.finishDate else None
            except:
                fd = None
            try:
                res = [_safe_str(r.name) for r in e.resources]
            except:
                res = []
            return {
                'eid': e.eid,
                'entityID': e.entityID,
                'title': _safe_str(e.title),
                'entityClass': cls_name,
                'confidence': e.confidence,
                'completion': e.completion,
                'effortHours': e.effortHours,
                'startDate': sd,
                'finishDate': fd,
                'onCriticalPath': e.onCriticalPath,
                'resources': res,
                'annotation': _annotation(e),
                'user': _user_dict(e),
                'inEdgeIds': _edge_ids(e.inEdges),
                'outEdgeIds': _edge_ids(e.outEdges)
            }

        def _junctor_dict(j):
            try:
                op_name = j.operator.name
            except:
                op_name = None
            try:
                sd = _safe_str(j.startDate) if j.startDate else None
            except:
                sd = None
            try:
                fd = _safe_str(j.finishDate) if j.finishDate else None
            except:
                fd = None
            return {
                'eid': j.eid,
                'operator': op_name,
                'startDate': sd,
                'finishDate': fd,
                'annotation': _annotation(j),
                'user': _user_dict(j),
                'inEdgeIds': _edge_ids(j.inEdges),
                'outEdgeIds': _edge_ids(j.outEdges)
            }

        def _group_dict(g):
            try:
                ch = [c.eid for c in g.children]
            except:
                ch = []
            try:
                sd = _safe_str(g.startDate) if g.startDate else None
            except:
                sd = None
            try:
                fd = _safe_str(g.finishDate) if g.finishDate else None
            except:
                fd = None
            return {
                'eid': g.eid,
                'title': _safe_str(g.title),
                'collapsed': g.collapsed,
                'childEids': ch,
                'startDate': sd,
                'finishDate': fd,
                'annotation': _annotation(g),
                'user': _user_dict(g),
                'inEdgeIds': _edge_ids(g.inEdges),
                'outEdgeIds': _edge_ids(g.outEdges)
            }

        def _edge_dict(e):
            try:
                src_eid = e.source.eid if e.source else None
            except:
                src_eid = None
            try:
                tgt_eid = e.target.eid if e.target else None
            except:
                tgt_eid = None
            return {
                'eid': e.eid,
                'sourceEid': src_eid,
                'targetEid': tgt_eid,
                'weight': e.weight,
                'isBackEdge': e.isBackEdge,
                'annotation': _annotation(e),
                'user': _user_dict(e)
            }

        def _pm_block():
            try:
                if not document.hasProjectManagement:
                    return None
                try:
                    op_name = document.entityOperator.name
                except:
                    op_name = None
                try:
                    cal_name = _safe_str(document.standardCalendar.name) if document.standardCalendar else None
                except:
                    cal_name = None
                try:
                    resources = [{'name': _safe_str(r.name), 'abbreviation': _safe_str(r.abbreviation)} for r in document.resources]
                except:
                    resources = []
                return {
                    'projectManagementVisible': document.projectManagementVisible,
                    'projectStartDate': _safe_str(document.startDate) if document.startDate else None,
                    'projectEndDate': _safe_str(document.finishDate) if document.finishDate else None,
                    'entityOperator': op_name,
                    'standardCalendar': cal_name,
                    'resources': resources
                }
            except:
                return None

        if document is None:
            _snapshot = {'schemaVersion': 2, 'error': 'No document open'}
        else:
            document.recalculate()
            _entities = []
            _junctors = []
            _groups = []
            _edges = []

            for _elem in document.all:
                try:
                    if _elem.isEntity:
                        _entities.append(_entity_dict(_elem))
                    elif _elem.isJunctor:
                        _junctors.append(_junctor_dict(_elem))
                    elif _elem.isGroup:
                        _groups.append(_group_dict(_elem))
                    elif _elem.isEdge:
                        _edges.append(_edge_dict(_elem))
                except:
                    pass

            _domains = []
            for _domain in document.domains:
                try:
                    _domains.append({
                        'name': _domain.name,
                        'classes': [{'name': cls.name} for cls in _domain.entityClasses]
                    })
                except:
                    pass

            _snapshot = {
                'schemaVersion': 2,
                'metadata': {
                    'title': _safe_str(document.title),
                    'author': _safe_str(document.author),
                    'comments': _safe_str(document.comments),
                    'keywords': _safe_str(document.keywords),
                    'documentId': _safe_str(document.documentUUID),
                    'documentPath': _safe_str(document.documentPath),
                    'user': _user_dict(document)
                },
                'projectManagement': _pm_block(),
                'domains': _domains,
                'entities': _entities,
                'junctors': _junctors,
                'groups': _groups,
                'edges': _edges
            }

        mcpResult = _json.dumps(_snapshot)
        """;

    /**
     * Capture a full document snapshot as a JSON string.
     *
     * @param executor the script executor to run the Python snapshot script
     * @return a result with the JSON snapshot on success, or an structured error
     */
    public static MCPToolResult capture(MCPScriptExecutor executor) {
        // Equivalent to passing no help hint.
        return capture(executor, null);
    }

    /**
     * Capture a full document snapshot as a JSON string.
     *
     * <p>The snapshot walks every node and edge in the drawing, serializes class,
     * ID, annotation, user properties, and computed topology (in/out edge IDs), 
     * and includes domain/class definitions and, when present, project management.</p>
     *
     * @param executor the script executor to run the Python snapshot script
     * @param helpHint hint passed to the executor along with the script
     * @return a result with the JSON snapshot on success, or an structured error
     */
    public static MCPToolResult capture(MCPScriptExecutor executor, String helpHint) {
        // Execution and result handling belong entirely to the executor. The "document snapshot"
        // label is passed to it along with the script and the hint.
        return executor.execute(SNAPSHOT_SCRIPT, "document snapshot", helpHint);
    }
}
